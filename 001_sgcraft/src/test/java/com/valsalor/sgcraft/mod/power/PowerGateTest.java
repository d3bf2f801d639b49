/*
 * Places a gate at BASE before each test and checks where its energy comes from. Power units
 * within GateDevices.REACH pay nearest first. ZPM devices and the ZPMs in the gate's base add to
 * the total, with a hub counting its ZPMs double. Other mods' FE is reached through FeBridge and
 * the platform's extractFe. PowerTestServer.energy(gate) reads the total of what the gate can
 * reach and pays from it.
 */
package com.valsalor.sgcraft.mod.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.PowerUnitBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.energy.SGGateEnergy;
import com.valsalor.sgcraft.mod.zpm.ZpmDeviceBlockEntity;
import com.valsalor.sgcraft.mod.zpm.ZpmItem;
import com.valsalor.sgcraft.mod.zpm.Zpms;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/// Gates paying from the devices around them (power units, ZPM devices and the ZPMs in their base), and from other
/// mods' FE through the bridge.
class PowerGateTest extends PowerTestBase {

    private static final BlockPos BASE = new BlockPos(0, 64, 0);

    private Stargate gate;

    @BeforeEach
    void placeGate() {
        this.gate = this.world.gate(BASE);
    }

    /**
     * Places a power unit `east` blocks east of the base, holding `stored`.
     */
    private PowerUnitBlockEntity unit(final int east, final double stored) {
        final PowerUnitBlockEntity unit = this.world.place(SGBlocks.POWER_UNIT, BASE.east(east));
        unit.setStored(stored);
        return unit;
    }

    @Test
    void aGatePaysFromTheNearestPowerUnitsFirstAndNoneOutOfReach() {
        final PowerUnitBlockEntity far = this.unit(4, 1000.0);
        final PowerUnitBlockEntity near = this.unit(2, 1000.0);
        // This unit sits one block past REACH, so the available 2000 counts only near and far.
        final PowerUnitBlockEntity beyond = this.unit((int) GateDevices.REACH + 1, 1000.0);
        final SGGateEnergy energy = PowerTestServer.energy(this.gate);
        assertEquals(2000L, energy.available());
        // The 400 comes wholly from near, which is left at 600, while far is untouched.
        assertTrue(energy.pay(400L));
        assertEquals(600.0, near.stored());
        assertEquals(1000.0, far.stored());
        // The 900 takes near's remaining 600 and then 300 from far, leaving far at 700.
        assertTrue(energy.pay(900L));
        assertEquals(0.0, near.stored());
        assertEquals(700.0, far.stored());
        // 701 exceeds the 700 still in reach, so the payment is refused while beyond's 1000 stays
        // out of reach.
        assertFalse(energy.pay(701L), "The unit out of reach paid");
        assertEquals(1000.0, beyond.stored());
    }

    @Test
    void zpmsGiveAtTheirDevicesEfficiencyAndFromTheGatesBase() {
        final ZpmDeviceBlockEntity hub = this.world.place(SGBlocks.ZPM_HUB, BASE.east(3));
        final ZpmDeviceBlockEntity console = this.world.place(SGBlocks.ZPM_CONSOLE, BASE.west(3));
        hub.zpms().setItem(0, ZpmItem.full(false));
        hub.zpms().setItem(1, ZpmItem.full(false));
        console.zpms().setItem(0, ZpmItem.full(false));
        final StargateBaseBlockEntity base = this.world.place(SGBlocks.STARGATE_BASE, BASE);
        base.zpms().setItem(0, ZpmItem.full(false));
        final double zpm = ZpmItem.capacity();
        // Two ZPMs in the hub go twice as far; the console's and the base's as far as they hold.
        assertEquals((long) (2 * zpm * 2 + zpm + zpm), PowerTestServer.energy(this.gate).available());

        // Drawing 3000 from the hub costs its ZPMs only 1500, half, in line with the hub counting
        // double.
        assertEquals(3000L, hub.draw(3000L, false));
        assertEquals(2 * zpm - 1500.0, hub.stored(), 1.0e-6);
        // The payment is exactly one ZPM's capacity.
        assertTrue(PowerTestServer.energy(this.gate).pay((long) zpm));
        // The base stands nearest: its ZPM pays first.
        assertTrue(Zpms.charged(base.zpms()).isEmpty());
        // The console keeps its full ZPM, so the base's single ZPM covered the whole payment.
        assertEquals(zpm, console.stored());
    }

    @Test
    void otherModsFeIsReachedThroughTheBridgeAtTheInRate() {
        // This is the FE held by the neighbour that extractFe draws from. It is a one-element
        // array so the anonymous platform can change it.
        final long[] held = {1000L};
        // This platform serves configDir from the test's config, denies every permission node,
        // drops payloads sent to players and answers extractFe from held.
        Platform.install(new Platform() {
            @Override
            public Path configDir() {
                return PowerGateTest.this.config;
            }

            @Override
            public boolean has(final ServerPlayer player, final SGPermissions.Node node) {
                return false;
            }

            @Override
            public void sendToPlayer(final ServerPlayer player, final CustomPacketPayload payload) {
            }

            @Override
            public long extractFe(final ServerLevel level, final BlockPos pos, final Direction side, final long fe, final boolean simulate) {
                // It gives up to what is held and deducts only when not simulating.
                final long given = Math.min(fe, held[0]);
                held[0] -= simulate ? 0L : given;
                return given;
            }
        });
        final EnergySource source = new FeBridge().sourceAt(this.world.level, BASE, Direction.UP).orElseThrow();
        // 1000 FE shows as 250 units, so the in rate in force here is 4 FE per unit.
        assertEquals(250L, source.available());
        // Drawing 100 units takes 100 × 4 = 400 FE, leaving 600.
        assertEquals(100, source.draw(100, false));
        assertEquals(600L, held[0]);
        // With nothing held, sourceAt offers no source at all.
        held[0] = 0L;
        assertEquals(Optional.empty(), new FeBridge().sourceAt(this.world.level, BASE, Direction.UP));
    }
}
