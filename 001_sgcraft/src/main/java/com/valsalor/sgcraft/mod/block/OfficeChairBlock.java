/*
 * A chair block whose only state is a horizontal facing. Using it on the server hands the player
 * and the chair's position to DialingComputers.sit, which does the seating and the computer
 * lookup.
 */
package com.valsalor.sgcraft.mod.block;

import com.valsalor.sgcraft.mod.computer.DialingComputers;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/// An office chair, facing the way whoever sits in it looks: the way its placer looked. Using it sits in it, and at
/// a dialing computer before it, opens the computer's screen.
public final class OfficeChairBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<OfficeChairBlock> CODEC = simpleCodec(OfficeChairBlock::new);

    public OfficeChairBlock(final Properties properties) {
        super(properties);
        // Placement always overwrites this facing.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<OfficeChairBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // No getOpposite, unlike the other blocks here: a player looking north places a chair that
        // faces north, the way a sitter will look.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player,
                                               final BlockHitResult hit) {
        // Only the server acts; the client returns SUCCESS so the hand swings.
        if (player instanceof final ServerPlayer serverPlayer) {
            DialingComputers.sit(serverPlayer, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
