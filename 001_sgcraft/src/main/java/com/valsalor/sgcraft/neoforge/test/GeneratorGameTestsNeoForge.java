package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.generator.GeneratorMark;
import com.valsalor.sgcraft.mod.generator.GeneratorPowerProvider;
import com.valsalor.sgcraft.mod.generator.NaquadahGeneratorBlock;
import com.valsalor.sgcraft.mod.generator.NaquadahGeneratorBlockEntity;
import com.valsalor.sgcraft.mod.item.SGItems;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/** GameTests for the Naquadah generators. */
final class GeneratorGameTestsNeoForge {
    private GeneratorGameTestsNeoForge() {
    }

    /**
     * Adds each test to the caller's map under its name; an existing entry with the same name
     * would be replaced.
     */
    static void register(Map<String, BiConsumer<GameTestHelper, BlockPos>> tests) {
        tests.put("generator_burns_fuel_and_powers_gate", GeneratorGameTestsNeoForge::burnsAndPowers);
        tests.put("generator_takes_fuel_from_hoppers", GeneratorGameTestsNeoForge::hoppers);
    }

    /**
     * Sets the given generator block at an absolute level position and returns its block entity,
     * or fails the test if the block entity isn't a NaquadahGeneratorBlockEntity.
     */
    private static NaquadahGeneratorBlockEntity generator(GameTestHelper helper, BlockPos at, Block block) {
        final ServerLevel level = helper.getLevel();
        // Loads the chunk holding the position before the block is set in it.
        level.getChunk(at);
        level.setBlock(at, block.defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(at) instanceof NaquadahGeneratorBlockEntity generator) {
            return generator;
        }
        throw helper.assertionException(Component.literal("No generator was placed"));
    }

    private static void burnsAndPowers(GameTestHelper helper, BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate gate = SGGameTestsNeoForge.place(helper, origin, 9);
        // Puts the generator three blocks east and three blocks south of the gate's origin, close
        // enough for GeneratorPowerProvider to find it.
        final BlockPos at = origin.offset(3, 0, 3);
        final NaquadahGeneratorBlockEntity generator = generator(helper, at, SGBlocks.NAQUADAH_GENERATOR_MK1);
        helper.assertTrue(generator.mark() == GeneratorMark.ONE, "The Mark I isn't a Mark I");

        // Slot 0 holds the fuel: four pieces of naquadah, and twenty running ticks must burn
        // exactly one, leaving 4 - 1 = 3.
        generator.setItem(0, new ItemStack(SGItems.NAQUADAH, 4));

        // Exactly one source must be found for the gate, and the later draws take it as
        // getFirst().
        helper.assertTrue(new GeneratorPowerProvider().sourcesFor(gate).size() == 1,
                "The gate doesn't see the generator");

        // Off, it burns nothing and makes nothing.
        tick(level, generator, 20);
        // While the generator is off, twenty ticks must leave both stored() and available() at
        // zero.
        helper.assertTrue(generator.stored() == 0 && generator.available() == 0,
                "A generator switched off made " + generator.stored() + " GE");

        generator.setOn(true);
        tick(level, generator, 20);
        // Twenty running ticks must store 80 GE, an average of 80 / 20 = 4 GE per tick for the
        // Mark I.
        helper.assertTrue(generator.stored() == 80,
                "Twenty ticks running made " + generator.stored() + " GE, not 80");
        helper.assertTrue(level.getBlockState(at).getValue(NaquadahGeneratorBlock.RUNNING), "It isn't running");
        helper.assertTrue(generator.getItem(0).getCount() == 3, "It didn't burn one piece of naquadah");

        // The generator is a source: the gate draws on it, and what it draws is gone.
        helper.assertTrue(new GeneratorPowerProvider().sourcesFor(gate).getFirst().draw(10, false) == 10
                && generator.available() == 70, "The gate couldn't draw on the generator");

        // Switched off, even the energy it stored is out of reach.
        generator.setOn(false);
        // After 10 of the 80 GE were drawn, 70 GE remain stored, yet a draw must return 0 once the
        // generator is off.
        helper.assertTrue(new GeneratorPowerProvider().sourcesFor(gate).getFirst().draw(10, false) == 0,
                "The gate drew on a generator switched off");
        helper.succeed();
    }

    private static void tick(ServerLevel level, NaquadahGeneratorBlockEntity generator, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            // Reads the block state again on every tick, because ticking can change RUNNING and a
            // state read once before the loop would go stale.
            NaquadahGeneratorBlockEntity.serverTick(
                    level, generator.getBlockPos(), level.getBlockState(generator.getBlockPos()), generator);
        }
    }

    private static void hoppers(GameTestHelper helper, BlockPos origin) {
        // Placed directly at the origin, since this test needs no gate.
        final NaquadahGeneratorBlockEntity generator = generator(helper, origin, SGBlocks.NAQUADAH_GENERATOR_MK2);
        // A five-slot container passed as the source inventory for HopperBlockEntity.addItem.
        final SimpleContainer hopper = new SimpleContainer(5);
        // addItem returns whatever it couldn't insert, so an empty stack means both ingots went in
        // through the top face.
        helper.assertTrue(HopperBlockEntity.addItem(
                        hopper, generator, new ItemStack(SGItems.NAQUADAH_INGOT, 2), Direction.UP).isEmpty(),
                "A hopper couldn't put ingots in");
        // A block of naquadah must be refused, so the returned leftover must still hold its single
        // item.
        helper.assertTrue(HopperBlockEntity.addItem(
                        hopper, generator, new ItemStack(SGItems.NAQUADAH_BLOCK), Direction.UP).getCount() == 1,
                "A hopper put a block of naquadah in");
        // Fuel in slot 0 must not come out through the bottom face, where a hopper below would
        // pull from.
        helper.assertTrue(!generator.canTakeItemThroughFace(0, generator.getItem(0), Direction.DOWN),
                "A hopper can take fuel out");
        helper.succeed();
    }
}
