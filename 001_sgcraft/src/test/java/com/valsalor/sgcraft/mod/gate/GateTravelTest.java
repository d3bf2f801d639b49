/*
 * Checks that an entity moved from in front of an open horizon to behind it, between two server
 * ticks, is sent to the connected gate. Two north-facing gates 256 blocks apart are connected by a
 * quick dial. Power is switched off on the dialing gate.
 */
package com.valsalor.sgcraft.mod.gate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.gate.GateProperties;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/// What goes through an open wormhole.
class GateTravelTest {

    @TempDir
    Path config;

    @Test
    void somethingThatCrossedTheHorizonBetweenTwoTicksGoesThrough() {
        try (GateTestWorld world = new GateTestWorld(this.config)) {
            final SGStargate near = world.place(new BlockPos(0, 64, 0), FrontAndTop.NORTH_UP);
            final SGStargate far = world.place(new BlockPos(256, 64, 0), FrontAndTop.NORTH_UP);
            // The dialing gate no longer needs power, so the dial does not wait on an energy
            // supply.
            near.set(GateProperties.REQUIRES_POWER, false, Cause.of(world.server));
            world.connect(near, far);
            // The traveler starts 0.8 in front of the horizon and one block up. One tick then
            // records that position.
            final ServerPlayer traveler = world.player(near.frame().toWorld(new Vec3(0, 1, 0.8)));
            world.tick(1);
            // Behind the horizon, its box clear of it.
            final Vec3 behind = near.frame().toWorld(new Vec3(0, 1, -0.4));
            traveler.setPos(behind.x, behind.y, behind.z);
            world.tick(1);
            // Going through means standing in front of the far gate (local z above 0) and being
            // near its x of 256.
            assertTrue(far.frame().toLocal(traveler.position()).z > 0.0 && traveler.position().x > 250.0,
                       "The traveler is at " + traveler.position());
        }
    }
}
