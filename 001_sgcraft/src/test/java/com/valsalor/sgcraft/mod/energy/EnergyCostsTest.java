/*
 * Checks how a dial's bill is built from its chevron, opening and per-tick costs. Bills come from
 * SGGateEnergy over a TestGate with no sources, an empty store and a no-op change callback, or
 * from DialCosts' static helpers directly. The expected numbers are the server defaults of 100 per
 * chevron, 1000 to open and 1 per tick, scaled by ring size, distance and the chevron count of the
 * address.
 */
package com.valsalor.sgcraft.mod.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateSize;
import com.valsalor.sgcraft.mod.SGConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/// Dial costs: per chevron, per gate size, by distance and by the chevrons an address needs.
class EnergyCostsTest {

    /**
     * HERE and EAST_128 are 128 blocks apart along x in the same world.
     */
    private static final GlobalPos HERE = GlobalPos.of(Level.OVERWORLD, BlockPos.ZERO);
    private static final GlobalPos EAST_128 = GlobalPos.of(Level.OVERWORLD, new BlockPos(128, 0, 0));

    private static SGGateEnergy energy(final TestGate gate) {
        // Only bill is used from this energy, so the sources, store and callback are left empty.
        return new SGGateEnergy(gate, gate2 -> java.util.List.of(), 0L, () -> { });
    }

    @Test
    void aStandardGateDialingNearbyPaysEachChevronAndAnOpeningGrownWithDistance() {
        // With the defaults, the opening costs 1000 × (1 + log2 9) ≈ 4169.9, which rounds to 4170.
        // The chevron cost stays at 100 and the per-tick cost at 1.
        final DialCosts.Bill bill = energy(new TestGate(HERE, new GateSize(2))).bill(7, EAST_128);
        // 128 blocks is three doublings past 16 and a bit: 1 + log2(9) times the opening.
        assertEquals(new DialCosts.Bill(100L, 4170L, 1L), bill);
        // Paying up front for seven chevrons and the opening comes to 700 + 4170 = 4870; the
        // per-tick cost is not part of it.
        assertEquals(7 * 100L + 4170L, bill.upFront(7));
    }

    @Test
    void biggerRingsCostByTheCubeOfTheirRadius() {
        // The factor is the cube of the ratio to size 2, so size 4 gives (4 / 2)³ = 8.
        assertEquals(1.0, DialCosts.sizeFactor(new GateSize(2)));
        assertEquals(8.0, DialCosts.sizeFactor(new GateSize(4)));
        // Every base cost is multiplied by 8: 100 becomes 800, 1000 becomes 8000 and 1 becomes 8.
        final DialCosts.Bill bill = DialCosts.DEFAULTS.bill(new GateSize(4), 1.0, 1.0);
        assertEquals(new DialCosts.Bill(800L, 8000L, 8L), bill);
    }

    @Test
    void withoutADistanceFactorTheOpeningCostsWhatTheServerSets() {
        // A zero multiplier turns distance off, so 128 blocks still costs the plain 1000 to open.
        final TestGate gate = new TestGate(HERE, new GateSize(2)).with(GateProperties.DISTANCE_FACTOR_MULTIPLIER, 0.0);
        assertEquals(1000L, energy(gate).bill(7, EAST_128).open());
        assertEquals(1.0, DialCosts.distanceFactor(0.0, 1.0));
        // At 16 blocks the factor reaches 2; the tolerance absorbs the logarithm's rounding.
        assertEquals(2.0, DialCosts.distanceFactor(16.0, 1.0), 1.0E-9);
    }

    @Test
    void theEighthAndNinthChevronsMultiplyEveryCost() {
        final SGConfig config = SGConfig.DEFAULTS;
        // Seven chevrons leave costs alone; eight use the inter-world multiplier and nine the
        // other-group multiplier.
        assertEquals(1.0, DialCosts.symbolMultiplier(7, config));
        assertEquals(config.interWorldMultiplier(), DialCosts.symbolMultiplier(8, config));
        assertEquals(config.otherGroupMultiplier(), DialCosts.symbolMultiplier(9, config));
        final DialCosts.Bill seven = energy(new TestGate(HERE, new GateSize(2))).bill(7, EAST_128);
        final DialCosts.Bill nine = energy(new TestGate(HERE, new GateSize(2))).bill(9, EAST_128);
        // With the defaults, nine chevrons multiply both the chevron cost and the per-tick cost by
        // 4.
        assertEquals(seven.chevron() * 4, nine.chevron());
        assertEquals(seven.tick() * 4, nine.tick());
    }

    @Test
    void aGateInAnotherWorldCountsAsAWorldAway() {
        final GlobalPos end = GlobalPos.of(Level.END, new BlockPos(128, 0, 0));
        final DialCosts.Bill bill = energy(new TestGate(HERE, new GateSize(2))).bill(8, end);
        // A gate in another dimension is priced at OTHER_WORLD_DISTANCE, not by its coordinates.
        final double factor = DialCosts.distanceFactor(DialCosts.OTHER_WORLD_DISTANCE, 1.0);
        // The 2.0 is the default eight-chevron multiplier applied to the opening.
        assertEquals(Math.round(1000.0 * factor * 2.0), bill.open());
    }

    @Test
    void switchedOffCostsAreFreeAndAGateNeedingNoPowerPaysNothing() {
        final TestGate noChevrons = new TestGate(HERE, new GateSize(2)).with(GateProperties.CHEVRON_COST_ENABLED, false);
        // Turning off the chevron cost zeroes only that part; the opening and per-tick costs stay
        // as before.
        assertEquals(new DialCosts.Bill(0L, 4170L, 1L), energy(noChevrons).bill(7, EAST_128));
        final TestGate noTicks = new TestGate(HERE, new GateSize(2)).with(GateProperties.OPEN_COST_ENABLED, false)
                .with(GateProperties.TICK_COST_ENABLED, false);
        assertEquals(new DialCosts.Bill(100L, 0L, 0L), energy(noTicks).bill(7, EAST_128));
        final TestGate unpowered = new TestGate(HERE, new GateSize(2)).with(GateProperties.REQUIRES_POWER, false);
        // A gate that needs no power gets the FREE bill even at nine chevrons.
        assertEquals(DialCosts.Bill.FREE, energy(unpowered).bill(9, EAST_128));
    }
}
