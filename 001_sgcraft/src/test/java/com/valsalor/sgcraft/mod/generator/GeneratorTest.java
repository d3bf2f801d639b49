/*
 * Drives NaquadahGeneratorBlockEntity by calling its serverTick directly, not by ticking the
 * server. It checks that fuel burns only while the generator is on, that stored energy grows and
 * stops at capacity, and that the RUNNING block state follows. It also checks that
 * GeneratorPowerProvider offers the generator as an energy source to the gate at the origin, and
 * which items hoppers may move in or out. PowerTestBase supplies the world and that gate.
 */
package com.valsalor.sgcraft.mod.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.power.PowerTestBase;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/// Naquadah generators: burning fuel while on, feeding the gates around them, and what hoppers may do.
class GeneratorTest extends PowerTestBase {

    /**
     * Three blocks east and south of the gate at (0, 64, 0), which the provider is asked about.
     */
    private static final BlockPos AT = new BlockPos(3, 64, 3);

    /**
     * The block state is read again on every tick, so each tick sees the RUNNING value the tick
     * before it set.
     */
    private void tick(final NaquadahGeneratorBlockEntity generator, final int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            NaquadahGeneratorBlockEntity.serverTick(this.world.level, AT, this.world.level.getBlockState(AT), generator);
        }
    }

    private boolean running() {
        return this.world.level.getBlockState(AT).getValue(NaquadahGeneratorBlock.RUNNING);
    }

    @Test
    void aGeneratorBurnsFuelWhileOnAndGatesDrawOnWhatItMakesOnlyThen() {
        final NaquadahGeneratorBlockEntity generator = this.world.place(SGBlocks.NAQUADAH_GENERATOR_MK1, AT);
        generator.setItem(0, new ItemStack(SGItems.NAQUADAH, 4));
        // The provider lists exactly this one generator for the gate.
        final List<EnergySource> sources = new GeneratorPowerProvider().sourcesFor(this.world.gate(new BlockPos(0, 64, 0)));
        assertEquals(List.of(generator), sources);

        // While off, 20 ticks store nothing and burn nothing.
        this.tick(generator, 20);
        assertEquals(0, generator.stored());
        assertEquals(4, generator.getItem(0).getCount());

        generator.setOn(true);
        this.tick(generator, 20);
        // While on, each tick stores one output's worth, and only one piece of fuel has been taken
        // for it.
        assertEquals(20 * GeneratorMark.ONE.output(), generator.stored());
        assertEquals(3, generator.getItem(0).getCount(), "One piece burns at a time");
        assertTrue(this.running());
        // A draw of 10 is met in full.
        assertEquals(10, sources.getFirst().draw(10, false));
        assertEquals(70L, generator.available());

        generator.setOn(false);
        // Once switched off, a draw gets nothing at once, but RUNNING clears only on the next
        // tick.
        assertEquals(0, sources.getFirst().draw(10, false));
        this.tick(generator, 1);
        assertFalse(this.running());
    }

    @Test
    void aGeneratorStopsWhenFull() {
        final NaquadahGeneratorBlockEntity generator = this.world.place(SGBlocks.NAQUADAH_GENERATOR_MK1, AT);
        generator.setItem(0, new ItemStack(SGItems.NAQUADAH, 10));
        generator.setOn(true);
        // The ticks needed to fill, plus five more, show that storing stops at capacity. The fuel
        // used is the number of pieces needed to cover the capacity.
        final int ticks = GeneratorMark.ONE.capacity() / GeneratorMark.ONE.output();
        this.tick(generator, ticks + 5);
        assertEquals(GeneratorMark.ONE.capacity(), generator.stored());
        final int burnt = (int) Math.ceil(GeneratorMark.ONE.capacity() / SGConfig.DEFAULTS.energyPerNaquadah());
        assertEquals(10 - burnt, generator.getItem(0).getCount());
        assertFalse(this.running());
    }

    @Test
    void hoppersPutInTheMarksFuelAloneAndTakeNothingOut() {
        final NaquadahGeneratorBlockEntity generator = this.world.place(SGBlocks.NAQUADAH_GENERATOR_MK2, AT);
        // Through the top, MK2 accepts ingots but not raw naquadah. A naquadah block is refused
        // through the north face. No face lets anything be taken out.
        assertTrue(generator.canPlaceItemThroughFace(0, new ItemStack(SGItems.NAQUADAH_INGOT), Direction.UP));
        assertFalse(generator.canPlaceItemThroughFace(0, new ItemStack(SGItems.NAQUADAH), Direction.UP));
        assertFalse(generator.canPlaceItemThroughFace(0, new ItemStack(SGItems.NAQUADAH_BLOCK), Direction.NORTH));
        generator.setItem(0, new ItemStack(SGItems.NAQUADAH_INGOT, 2));
        for (final Direction side : Direction.values()) {
            assertFalse(generator.canTakeItemThroughFace(0, generator.getItem(0), side));
        }
    }
}
