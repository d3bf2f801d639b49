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
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// What a gate's base sends players to draw the gate from.
class GateBaseUpdateTest {

    @TempDir
    Path config;

    @Test
    void aSupergatesBaseSendsPlayersItsRadiusAndItsIrisMoving() {
        try (GateTestWorld world = new GateTestWorld(this.config)) {
            final Cause cause = Cause.of(world.server);
            final SGStargate gate = (SGStargate) SGServer.require().stargates().place(GatePlacement.builder()
                    .position(GlobalPos.of(world.level.dimension(), new BlockPos(0, 64, 0))).orientation(FrontAndTop.NORTH_UP)
                    .type(world.server.registryAccess().lookupOrThrow(SGCraftRegistries.GATE_TYPE).getOrThrow(GateTypes.MILKY_WAY))
                    .size(new GateSize(6)).chevrons(9).mode(PlacementMode.FORCE).noFixtures().build(), cause).gate().orElseThrow();
            gate.set(GateProperties.IRIS, IrisTypes.METAL, cause);
            gate.iris().orElseThrow().close(cause);
            world.tick(1);

            final StargateBaseBlockEntity base = gate.base().orElseThrow();
            final StargateBaseBlockEntity client = new StargateBaseBlockEntity(base.getBlockPos(), base.getBlockState());
            client.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, world.server.registryAccess(),
                                                           base.getUpdateTag(world.server.registryAccess())));
            assertEquals(6, client.radius());
            assertEquals(IrisState.CLOSING, client.iris());
        }
    }
}
