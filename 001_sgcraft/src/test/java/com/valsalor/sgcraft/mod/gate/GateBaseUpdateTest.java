/*
 * Checks what a gate base sends to players so they can draw the gate, and the plates a shut iris
 * puts up. The first test places a radius-6 Milky Way gate with nine chevrons through the stargate
 * service, in FORCE mode and with no fixtures. It closes a metal iris and loads the base's update
 * tag into a fresh block entity the way a client would, then checks the radius and the iris state.
 * The second test lets a metal iris finish closing and checks the plates it spawns.
 */
package com.valsalor.sgcraft.mod.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateSize;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.mod.SGBuiltIns;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.entity.IrisPlateEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// What a gate's base sends players to draw the gate from, and the plates it puts up for a shut iris.
class GateBaseUpdateTest {

    @TempDir
    Path config;

    @Test
    void aSupergatesBaseSendsPlayersItsRadiusAndItsIrisMoving() {
        try (GateTestWorld world = new GateTestWorld(this.config)) {
            final Cause cause = Cause.of(world.server);
            // The placement result holds the gate in an Optional, which orElseThrow unwraps so
            // that a failed placement fails the test.
            final SGStargate gate = (SGStargate) SGServer.require().stargates().place(GatePlacement.builder()
                    .position(GlobalPos.of(world.level.dimension(), new BlockPos(0, 64, 0))).orientation(FrontAndTop.NORTH_UP)
                    .type(world.server.registryAccess().lookupOrThrow(SGCraftRegistries.GATE_TYPE).getOrThrow(GateTypes.MILKY_WAY))
                    .size(new GateSize(6)).chevrons(9).mode(PlacementMode.FORCE).noFixtures().build(), cause).gate().orElseThrow();
            gate.set(GateProperties.IRIS, IrisTypes.METAL, cause);
            gate.iris().orElseThrow().close(cause);
            // One tick after closing starts, the iris is still moving, so CLOSING is what the
            // update tag should carry.
            world.tick(1);

            final StargateBaseBlockEntity base = gate.base().orElseThrow();
            // Built from the position and state alone, without a level, as a client-side copy;
            // everything it knows afterwards comes from the update tag.
            final StargateBaseBlockEntity client = new StargateBaseBlockEntity(base.getBlockPos(), base.getBlockState());
            client.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, world.server.registryAccess(),
                                                           base.getUpdateTag(world.server.registryAccess())));
            assertEquals(6, client.radius());
            assertEquals(IrisState.CLOSING, client.iris());
        }
    }

    @Test
    void aShutIrisPutsUpAThinPlateAcrossEachRowOfTheOpening() {
        try (GateTestWorld world = new GateTestWorld(this.config)) {
            final SGStargate gate = world.place(new BlockPos(0, 64, 0), FrontAndTop.NORTH_UP);
            gate.set(GateProperties.IRIS, IrisTypes.METAL, Cause.of(world.server));
            gate.iris().orElseThrow().close(Cause.of(world.server));
            // moveTicks plus one tick lets the metal iris finish closing before the plates are
            // counted.
            world.tick(SGBuiltIns.METAL_IRIS.moveTicks() + 1);

            final List<IrisPlateEntity> plates = world.level.getEntitiesOfClass(IrisPlateEntity.class, AABB.INFINITE);
            // One plate per row of the opening: radius r gives 2r − 1 plates, for example 5 for
            // radius 3.
            assertEquals(2 * gate.frame().shape().radius() - 1, plates.size());
            for (final IrisPlateEntity plate : plates) {
                final AABB box = plate.getBoundingBox();
                // The gate faces north, so the plate's thin side, 0.1 blocks, runs along z.
                assertEquals(0.1, box.maxZ - box.minZ, 1.0e-9, "The plate isn't thin across the opening: " + box);
                assertEquals(1.0, box.maxY - box.minY, 1.0e-9, "The plate isn't a row high: " + box);
            }
        }
    }
}
