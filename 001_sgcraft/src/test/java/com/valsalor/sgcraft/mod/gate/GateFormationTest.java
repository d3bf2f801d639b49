/*
 * Checks who owns a gate that forms as players place its blocks. The ring is laid straight into
 * the world; a player placing the base then completes the gate and becomes its owner. Breaking a
 * ring block dissolves the gate, and the player who puts the block back becomes the new owner.
 * Each block is placed through the player's game mode, the same path a right click takes.
 */
package com.valsalor.sgcraft.mod.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.SGBlocks;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/// Gates forming from their blocks as players place them.
class GateFormationTest {

    @TempDir
    Path config;

    @Test
    void thePlayerWhoCompletesAGateOrItsRingOwnsIt() {
        try (GateTestWorld world = new GateTestWorld(this.config)) {
            final GateFrame frame = new GateFrame(new BlockPos(0, 64, 0), Direction.NORTH);
            // Stone under the base's cell gives the base a top face to be placed on.
            world.level.setBlock(frame.base().below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // buildRing lays the ring blocks without forming a gate; the gate forms only once the
            // base is placed.
            GateFormation.buildRing(world.level, frame);
            // The builder stands three blocks north of the base, in front of the gate.
            final ServerPlayer builder = world.player(Vec3.atBottomCenterOf(frame.base().north(3)));
            place(builder, new ItemStack(SGBlocks.STARGATE_BASE), frame.base().below());
            assertEquals(Optional.of(builder.getUUID()), gate(world, frame).owner());

            // A ring block broken and put back by another.
            final BlockPos side = frame.block(2, 1, 0);
            // The block is broken without drops, and the gate it belonged to no longer exists at
            // the base.
            world.level.destroyBlock(side, false);
            assertTrue(SGServer.require().stargates().partAt(GlobalPos.of(world.level.dimension(), frame.base())).isEmpty());
            final ServerPlayer mender = world.player(Vec3.atBottomCenterOf(frame.base().north(3)));
            // Placing on the top face of the block under the gap puts the ring block back at side.
            place(mender, new ItemStack(SGBlocks.STARGATE_RING), side.below());
            assertEquals(Optional.of(mender.getUUID()), gate(world, frame).owner());
        }
    }

    /// The player uses the stack on the top of the block at `below`.
    private static void place(final ServerPlayer player, final ItemStack stack, final BlockPos below) {
        // useItemOn uses the stack it is given, and the stack is also set in the main hand, which
        // is where a real click would take it from.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit sits half a block above the centre of below, on its top face, with the face set
        // to UP, so the new block lands on top of below.
        player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND,
                                  new BlockHitResult(Vec3.atCenterOf(below).add(0, 0.5, 0), Direction.UP, below, false));
    }

    /**
     * Looks up the gate through its base position and fails the test if no gate stands there.
     */
    private static SGStargate gate(final GateTestWorld world, final GateFrame frame) {
        return SGServer.require().stargates().partAt(GlobalPos.of(world.level.dimension(), frame.base())).orElseThrow();
    }
}
