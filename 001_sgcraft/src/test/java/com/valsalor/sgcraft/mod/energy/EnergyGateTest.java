/*
 * Tests SGGateEnergy's store and how it pays from that store and from its sources. Each test
 * builds a TestGate at the origin with a chosen capacity, and hands SGGateEnergy a fixed source
 * list, a starting store and a counter that the change callback bumps. The nested Source lets a
 * test set what it holds, where it stands and a cap on all it will ever give. Paying is checked to
 * take the store first and then sources nearest first, to take nothing when the total falls short,
 * and to keep what was drawn when a source gives less than it reports.
 */
package com.valsalor.sgcraft.mod.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateSize;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/// A gate's store and its sources: what goes in, what pays, and in what order.
class EnergyGateTest {

    private static final GlobalPos GATE = GlobalPos.of(Level.OVERWORLD, BlockPos.ZERO);

    /// A source holding `held`, standing at `at`, giving at most `gives` in all of what it offers.
    private static final class Source implements EnergySource {
        /**
         * Reported by available and lowered only by real draws.
         */
        private long held;
        private final Optional<GlobalPos> at;
        /**
         * The remaining cap across all draws. Unlike held, available does not report it, so a
         * source can report more than it will give.
         */
        private long gives;

        Source(final long held, final Optional<GlobalPos> at, final long gives) {
            this.held = held;
            this.at = at;
            this.gives = gives;
        }

        /**
         * Places the source on the x axis with no cap on what it gives.
         */
        Source(final long held, final int x) {
            this(held, Optional.of(GlobalPos.of(Level.OVERWORLD, new BlockPos(x, 0, 0))), Long.MAX_VALUE);
        }

        @Override
        public long available() {
            return this.held;
        }

        @Override
        public int draw(final int amount, final boolean simulate) {
            // The result is the least of the request, what is held and the cap. It is never more
            // than amount, so the cast back to int cannot overflow.
            final int given = (int) Math.min(Math.min(amount, this.held), this.gives);
            if (!simulate) {
                this.held -= given;
                this.gives -= given;
            }
            return given;
        }

        @Override
        public Optional<GlobalPos> position() {
            return this.at;
        }
    }

    private static SGGateEnergy energy(final long capacity, final long stored, final List<EnergySource> sources,
                                       final AtomicInteger changes) {
        final TestGate gate = new TestGate(GATE, new GateSize(2)).with(GateProperties.ENERGY_CAPACITY, capacity);
        // The source function ignores the gate it is given and always returns the same list. Each
        // change callback bumps the counter.
        return new SGGateEnergy(gate, ignored -> sources, stored, changes::incrementAndGet);
    }

    @Test
    void insertFillsUpToTheCapacityAndSimulatingChangesNothing() {
        final AtomicInteger changes = new AtomicInteger();
        final SGGateEnergy energy = energy(1000L, 900L, List.of(), changes);
        // With 900 of 1000 stored, only 100 of the 500 fits, and simulating leaves the store at
        // 900.
        assertEquals(100L, energy.insert(500L, true));
        assertEquals(900L, energy.stored());
        assertEquals(100L, energy.insert(500L, false));
        assertEquals(1000L, energy.stored());
        // A full store accepts nothing. The counter at 1 shows that only the real insert that
        // changed the store fired the callback.
        assertEquals(0L, energy.insert(1L, false));
        assertEquals(1, changes.get());
    }

    @Test
    void payingTakesTheStoreFirstThenTheNearestSources() {
        final Source far = new Source(1000L, 4);
        final Source near = new Source(1000L, 2);
        final SGGateEnergy energy = energy(1000L, 100L, List.of(far, near), new AtomicInteger());
        // Available adds the store and every source: 100 + 1000 + 1000.
        assertEquals(2100L, energy.available());
        // Paying 500 takes the 100 stored, then 400 from the nearer source at x 2, leaving it 600;
        // the source at x 4 is untouched.
        assertTrue(energy.pay(500L));
        assertEquals(0L, energy.stored());
        assertEquals(600L, near.held);
        assertEquals(1000L, far.held);
        // Paying 900 takes near's remaining 600, then 300 from the far source, which keeps 700.
        assertTrue(energy.pay(900L));
        assertEquals(0L, near.held);
        assertEquals(700L, far.held);
    }

    @Test
    void sourcesWithoutAPlaceComeLast() {
        final Source nowhere = new Source(1000L, Optional.empty(), Long.MAX_VALUE);
        final Source placed = new Source(1000L, 40);
        final SGGateEnergy energy = energy(0L, 0L, List.of(nowhere, placed), new AtomicInteger());
        // The source with a position is ordered before the one with none, even though the list
        // gives them the other way round.
        assertEquals(List.of(placed, nowhere), energy.sources());
    }

    @Test
    void aGateShortOfTheAmountPaysNothing() {
        final Source near = new Source(300L, 2);
        final AtomicInteger changes = new AtomicInteger();
        final SGGateEnergy energy = energy(1000L, 100L, List.of(near), changes);
        // 401 is more than the 100 stored plus the 300 held, so nothing is taken and the callback
        // never fires.
        assertFalse(energy.pay(401L));
        assertEquals(100L, energy.stored());
        assertEquals(300L, near.held);
        assertEquals(0, changes.get());
    }

    @Test
    void whatASourceFailingToGiveLeftDrawnStaysInTheStore() {
        final Source stingy = new Source(1000L, Optional.of(GATE), 300L);
        final SGGateEnergy energy = energy(1000L, 0L, List.of(stingy), new AtomicInteger());
        // The source reports 1000 but gives only 300, so paying 500 fails. The 300 drawn stays in
        // the store and the source keeps 700.
        assertFalse(energy.pay(500L));
        assertEquals(300L, energy.stored());
        assertEquals(700L, stingy.held);
    }
}
