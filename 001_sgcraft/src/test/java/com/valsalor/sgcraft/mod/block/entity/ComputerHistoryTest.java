package com.valsalor.sgcraft.mod.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsalor.sgcraft.mod.block.DialingComputerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.junit.jupiter.api.Test;

/// A computer's history of dialed addresses.
class ComputerHistoryTest {

    @Test
    void theHistoryKeepsTheTenNewestNewestFirstAndMovesARedialToTheTop() {
        final DialingComputerBlockEntity computer = new DialingComputerBlockEntity(BlockPos.ZERO,
                new DialingComputerBlock(BlockBehaviour.Properties.of()).defaultBlockState());
        for (int i = 0; i < 12; i++) {
            computer.remember("ADDRESS" + i, i % 2 == 0);
        }
        assertEquals(10, computer.history().size());
        assertEquals(new DialingComputerBlockEntity.Dialed("ADDRESS11", false), computer.history().getFirst());
        assertEquals("ADDRESS2", computer.history().getLast().address());

        computer.remember("ADDRESS5", true);
        assertEquals(10, computer.history().size());
        assertEquals(new DialingComputerBlockEntity.Dialed("ADDRESS5", true), computer.history().getFirst());
        assertEquals(1, computer.history().stream().filter(dialed -> dialed.address().equals("ADDRESS5")).count());
        assertEquals("ADDRESS2", computer.history().getLast().address());
    }
}
