/*
 * Checks DialingComputerBlockEntity's history of dialed addresses, kept to ten entries with the
 * newest first. Also checks that a computer linked to a gate notices an incoming call while that
 * gate is still being dialed. The second test dials between two gates in a GateTestWorld and ticks
 * the world until the far gate shows DIALING.
 */
package com.valsalor.sgcraft.mod.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.DialingComputerBlock;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.gate.GateTestWorld;
import com.valsalor.sgcraft.mod.gate.SGStargate;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// A computer's history of dialed addresses, and its knowing of a call coming in.
class ComputerHistoryTest {

    @Test
    void theHistoryKeepsTheTenNewestNewestFirstAndMovesARedialToTheTop() {
        final DialingComputerBlockEntity computer = new DialingComputerBlockEntity(BlockPos.ZERO,
                new DialingComputerBlock(BlockBehaviour.Properties.of()).defaultBlockState());
        // Twelve addresses, flagged true when i is even. The oldest two, 0 and 1, fall off,
        // ADDRESS11 is first with false because 11 is odd, and ADDRESS2 is last.
        for (int i = 0; i < 12; i++) {
            computer.remember("ADDRESS" + i, i % 2 == 0);
        }
        assertEquals(10, computer.history().size());
        assertEquals(new DialingComputerBlockEntity.Dialed("ADDRESS11", false), computer.history().getFirst());
        assertEquals("ADDRESS2", computer.history().getLast().address());

        // Redialing a kept address moves it to the top with its new flag instead of adding a
        // second copy. Nothing is evicted, so the size stays 10 and ADDRESS2 stays last.
        computer.remember("ADDRESS5", true);
        assertEquals(10, computer.history().size());
        assertEquals(new DialingComputerBlockEntity.Dialed("ADDRESS5", true), computer.history().getFirst());
        assertEquals(1, computer.history().stream().filter(dialed -> dialed.address().equals("ADDRESS5")).count());
        assertEquals("ADDRESS2", computer.history().getLast().address());
    }

    @Test
    void aCallComesInWhileItsGateIsStillBeingDialed(@TempDir final Path config) {
        try (GateTestWorld world = new GateTestWorld(config)) {
            final SGStargate near = world.place(new BlockPos(0, 64, 0), FrontAndTop.NORTH_UP);
            final SGStargate far = world.place(new BlockPos(256, 64, 0), FrontAndTop.NORTH_UP);
            // The near gate is set to need no power so it can dial in the test world.
            near.set(GateProperties.REQUIRES_POWER, false, Cause.of(world.server));
            // The computer stands 3 blocks north of the far gate, and link ties it to a gate from
            // that spot.
            final BlockPos at = far.position().pos().north(3);
            world.level.setBlock(at, SGBlocks.DIALING_COMPUTER.defaultBlockState(), Block.UPDATE_ALL);
            final DialingComputerBlockEntity computer = (DialingComputerBlockEntity) world.level.getBlockEntity(at);
            computer.link(world.level, at);
            // The far gate's address as seen from the near gate's world, dialed in QUICK mode.
            near.dial(SGServer.require().addressing().addressOf(far.position(), near.position().dimension()).orElseThrow(),
                      DialMode.QUICK, Cause.of(world.server));
            // Two ticks are enough for the far gate to report DIALING and for the computer to show
            // the call coming in.
            world.tick(2);
            assertEquals(GateState.DIALING, far.state());
            assertTrue(computer.incoming() && computer.alarming(), "The computer didn't know of the gate being dialed");
        }
    }
}
