/*
 * Gives an energy converter a facing over all six directions, chosen from the face clicked at
 * placement, one EnergyConverterBlockEntity per position, and a server-only ticker that calls
 * EnergyConverterBlockEntity.serverTick.
 */
package com.valsalor.sgcraft.mod.block;

import com.valsalor.sgcraft.mod.block.entity.EnergyConverterBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jspecify.annotations.Nullable;

/// An energy converter, facing the block it gives FE to; placed against a block, it faces that block.
public final class EnergyConverterBlock extends DirectionalBlock implements EntityBlock {

    public static final MapCodec<EnergyConverterBlock> CODEC = simpleCodec(EnergyConverterBlock::new);

    public EnergyConverterBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<EnergyConverterBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is the only state property; without it here, getStateForPlacement's setValue
        // would throw.
        builder.add(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The clicked face is reversed to point into the block clicked: placed on top of a block,
        // the face is UP, so the converter faces DOWN toward it. A state is always returned
        // despite the Nullable mark.
        return this.defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new EnergyConverterBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                           final BlockEntityType<T> type) {
        // Null on the client and for other types; the type check makes the unchecked cast to T
        // hold, and the lambda may cast to ServerLevel because only server levels get the ticker.
        return level.isClientSide() || type != SGBlockEntityTypes.ENERGY_CONVERTER ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<EnergyConverterBlockEntity>) (tickLevel, pos, tickState, converter) ->
                        EnergyConverterBlockEntity.serverTick((ServerLevel) tickLevel, pos, tickState, converter);
    }
}
