/*
 * Registers three GameTests: two Asgard obelisks link to each other and beam a player between
 * them, each half of an obelisk goes when the other is removed, and a zat shot stuns a mob while a
 * second shot kills it. obelisk() places both halves facing south and gives the lower half's block
 * entity an owner, and the linking and halves tests build on it. In the link test, link calls on
 * the same player pair up obelisks, and one of a different kind is refused without losing the
 * pending one. Transport is then completed by ticking the source obelisk by hand.
 */
package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.obelisk.AsgardObeliskBlock;
import com.valsalor.sgcraft.mod.obelisk.AsgardObeliskBlockEntity;
import com.valsalor.sgcraft.mod.obelisk.Obelisks;
import com.valsalor.sgcraft.mod.zat.Zat;

import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** GameTests for the Asgard obelisks and the zat. */
final class ObeliskGameTestsNeoForge {

    private ObeliskGameTestsNeoForge() {
    }

    /**
     * Adds each test to the caller's map under its name.
     */
    static void register(Map<String, BiConsumer<GameTestHelper, BlockPos>> tests) {
        tests.put("obelisks_link_and_beam", ObeliskGameTestsNeoForge::linkAndBeam);
        tests.put("obelisk_halves_go_together", ObeliskGameTestsNeoForge::halves);
        tests.put("zat_stuns_then_kills", ObeliskGameTestsNeoForge::zat);
    }

    /**
     * Places a south-facing two-block obelisk with its lower half at the given absolute position.
     * It sets the owner from the player's UUID with the name "owner" and returns the lower half's
     * block entity, or fails the test.
     */
    private static AsgardObeliskBlockEntity obelisk(
            GameTestHelper helper,
            BlockPos at,
            Block block,
            ServerPlayer owner
    ) {
        final ServerLevel level = helper.getLevel();
        level.getChunk(at);
        final BlockState lower = block.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH);
        level.setBlock(at, lower, Block.UPDATE_ALL);
        // The upper half copies the lower state with only HALF changed, so both halves share the
        // same facing.
        level.setBlock(at.above(),
                lower.setValue(AsgardObeliskBlock.HALF, DoubleBlockHalf.UPPER),
                Block.UPDATE_ALL);
        // The block entity is looked up on the lower half, which is the one the tests link and
        // tick.
        if (level.getBlockEntity(at) instanceof AsgardObeliskBlockEntity obelisk) {
            obelisk.setOwner(owner.getUUID(), "owner");
            return obelisk;
        }
        throw helper.assertionException(Component.literal("No obelisk was placed"));
    }

    private static void linkAndBeam(GameTestHelper helper, BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // A and B stand eleven blocks apart along x on the same row.
        final BlockPos aPos = origin.offset(1, 0, 1), bPos = origin.offset(12, 0, 1);
        final AsgardObeliskBlockEntity a = obelisk(helper, aPos, SGBlocks.ASGARD_OBELISK, player);
        final AsgardObeliskBlockEntity b = obelisk(helper, bPos, SGBlocks.ASGARD_OBELISK, player);
        final AsgardObeliskBlockEntity knotwork = obelisk(
                helper, origin.offset(6, 0, 6), SGBlocks.ASGARD_OBELISK_KNOTWORK, player);

        // Links A, then tries the knotwork obelisk; because the kinds differ, neither may get a
        // link, and linking B next must still pair it with A.
        Obelisks.link(player, a);
        Obelisks.link(player, knotwork);
        helper.assertTrue(knotwork.link().isEmpty() && a.link().isEmpty(), "Obelisks of two kinds linked");
        Obelisks.link(player, b);
        // Each link is a GlobalPos in this level's dimension pointing at the other obelisk, so the
        // pairing runs both ways.
        helper.assertTrue(a.link().equals(Optional.of(GlobalPos.of(level.dimension(), bPos)))
                && b.link().equals(Optional.of(GlobalPos.of(level.dimension(), aPos))), "The obelisks didn't link both ways");

        // Puts the player half a block in from A's x edge and two and a half blocks south of its z
        // edge, in front of A given the south facing.
        player.snapTo(aPos.getX() + 0.5, aPos.getY(), aPos.getZ() + 2.5, 0, 0);
        Obelisks.transport(player, a);
        // Ticks only A, fifty times, after which the player is expected to have arrived.
        for (int tick = 0; tick < 50; tick++) {
            a.serverTick(level);
        }
        // The obelisks face south, so in front of B is two blocks to its south.
        final BlockPos arrived = player.blockPosition();
        // The expected spot mirrors the starting offset: two blocks south of B.
        helper.assertTrue(arrived.equals(bPos.south(2)),
                "The player arrived at " + arrived + ", not in front of B at " + bPos.south(2));
        helper.succeed();
    }

    /**
     * Checks both directions of the pairing: removing the top must clear the bottom, then a fresh
     * obelisk at the same spot loses its top when its bottom is removed.
     */
    private static void halves(GameTestHelper helper, BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        final BlockPos at = origin.offset(2, 0, 2);
        obelisk(helper, at, SGBlocks.ASGARD_OBELISK, player);
        // Removes the upper half with isMoving false, leaving the bottom to react to its missing
        // neighbour.
        level.removeBlock(at.above(), false);
        helper.assertTrue(level.getBlockState(at).isAir(), "The bottom half stayed without its top");

        // The first pair is gone by now, so the same spot can take a new obelisk.
        obelisk(helper, at, SGBlocks.ASGARD_OBELISK, player);
        level.removeBlock(at, false);
        helper.assertTrue(level.getBlockState(at.above()).isAir(), "The top half stayed without its bottom");
        helper.succeed();
    }

    private static void zat(GameTestHelper helper, BlockPos origin) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The pig's position is relative to the test structure, one block above its corner, and it
        // is spawned without AI so it stays put.
        final Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, BlockPos.ZERO.above());

        // The first hit must leave the pig alive, stunned and slowed; the second, on a stunned
        // target, must kill it.
        Zat.hit(player, pig);
        helper.assertTrue(pig.isAlive() && Zat.stunned(pig)
                && pig.hasEffect(MobEffects.SLOWNESS), "The first shot didn't stun the pig");

        Zat.hit(player, pig);
        helper.assertTrue(!pig.isAlive(), "The second shot didn't kill the stunned pig");
        helper.succeed();
    }
}
