/*
 * Gives a DHD block a horizontal facing set at placement, one DhdBlockEntity per position, a
 * server-only ticker that calls DhdBlockEntity.serverTick, and a use action that opens a
 * DhdFuelMenu over what dhd.fuel() returns. The state holds only FACING; everything else lives in
 * the block entity.
 */
package com.valsalor.sgcraft.mod.block;

import com.valsalor.sgcraft.mod.block.entity.DhdBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.valsalor.sgcraft.mod.dhd.DhdFuelMenu;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/// The dial-home device's block: faces whoever placed it, keeps a [DhdBlockEntity], and opens its fuel slot when
/// used.
public final class DhdBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<DhdBlock> CODEC = simpleCodec(DhdBlock::new);

    public DhdBlock(final Properties properties) {
        super(properties);
        // New states start facing north until placement sets the real direction; FACING must be
        // added in createBlockStateDefinition, or this setValue would throw.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<DhdBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /// Its keys face whoever places it.
    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The player's horizontal look is reversed: a player looking north places a DHD facing
        // south, back toward them.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new DhdBlockEntity(pos, state);
    }

    /// The server links the DHD to its gate each tick; the client keeps nothing to tick.
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                           final BlockEntityType<T> type) {
        // The method reference fits the ticker's level, position, state and entity parameters; the
        // type check makes the unchecked cast to T hold.
        return level.isClientSide() || type != SGBlockEntityTypes.DHD ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<DhdBlockEntity>) DhdBlockEntity::serverTick;
    }

    /// Opens the fuel slot.
    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // Menus open only on the server; the provider builds the menu from the container id the
        // game assigns and the player's inventory, titled by the container.sgcraft.dhd_fuel
        // translation key.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof final DhdBlockEntity dhd) {
            player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new DhdFuelMenu(id, inventory, dhd.fuel()),
                                                   Component.translatable("container.sgcraft.dhd_fuel")));
        }
        // SUCCESS on both sides, with or without a DHD entity at pos.
        return InteractionResult.SUCCESS;
    }
}
