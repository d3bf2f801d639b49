/*
 * A plain block with no state properties; all its data lives in PowerUnitBlockEntity. On the
 * server, the ticker forwards each tick to that entity's static serverTick, and using the block
 * asks the entity to open its screen for the player.
 */
package com.valsalor.sgcraft.mod.block;

import com.valsalor.sgcraft.mod.block.entity.PowerUnitBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/// A power unit; using it opens its screen.
public final class PowerUnitBlock extends Block implements EntityBlock {

    public static final MapCodec<PowerUnitBlock> CODEC = simpleCodec(PowerUnitBlock::new);

    public PowerUnitBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<PowerUnitBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // Every power unit block gets its own entity.
        return new PowerUnitBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                           final BlockEntityType<T> type) {
        // Null on the client or for any other entity type. That lets the lambda cast the level to
        // ServerLevel, and makes the unchecked cast line up with POWER_UNIT.
        return level.isClientSide() || type != SGBlockEntityTypes.POWER_UNIT ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<PowerUnitBlockEntity>) (tickLevel, pos, tickState, unit) ->
                        PowerUnitBlockEntity.serverTick((ServerLevel) tickLevel, pos, tickState, unit);
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // If the entity is missing or of another type, nothing opens, yet SUCCESS is still
        // returned.
        if (player instanceof final ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof final PowerUnitBlockEntity unit) {
            unit.open(serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }
}
