/*
 * Creates the platform's block entity, ticks it only on the server, makes the placing player its
 * owner and opens the entity's screen when used. The ceiling flag lives on the block, not the
 * entity, so floor and ceiling platforms are separate block instances. The entity learns which
 * kind it is by reading its block.
 */
package com.valsalor.sgcraft.mod.rings;

import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/// A ring platform, on the floor or hanging from a ceiling; using it opens its screen. The one who places it owns it.
public final class RingPlatformBlock extends Block implements EntityBlock {

    /**
     * Encodes the ceiling flag beside the block properties under the field name ceiling, so a
     * decoded block keeps its floor or ceiling variant.
     */
    public static final MapCodec<RingPlatformBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(), Codec.BOOL.fieldOf("ceiling").forGetter(RingPlatformBlock::ceiling)
    ).apply(instance, RingPlatformBlock::new));

    private final boolean ceiling;

    /**
     * The ceiling flag is set once here and never changes afterwards.
     */
    public RingPlatformBlock(final Properties properties, final boolean ceiling) {
        super(properties);
        this.ceiling = ceiling;
    }

    @Override
    public MapCodec<RingPlatformBlock> codec() {
        return CODEC;
    }

    /// Whether the platform hangs from a ceiling, its rings dropping to the floor below.
    public boolean ceiling() {
        return this.ceiling;
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new RingPlatformBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                           final BlockEntityType<T> type) {
        // The client gets no ticker, and neither does any block entity type other than the ring
        // platform. After that type check, the lambda is cast to the requested type. Each tick
        // passes the level on as a ServerLevel to serverTick.
        return level.isClientSide() || type != SGBlockEntityTypes.RING_PLATFORM ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<RingPlatformBlockEntity>) (tickLevel, pos, tickState, platform) ->
                        RingPlatformBlockEntity.serverTick((ServerLevel) tickLevel, pos, tickState, platform);
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final @Nullable LivingEntity placer,
                            final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placer whose platform entity is already in place becomes the owner. Any
        // other placer leaves the platform unowned, which mayConfigure treats as open to anyone.
        if (placer instanceof final Player player && level.getBlockEntity(pos) instanceof final RingPlatformBlockEntity platform) {
            platform.setOwner(player.getUUID(), player.getGameProfile().name());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // The screen opens from the server side only. The client returns SUCCESS without opening
        // anything.
        if (player instanceof final ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof final RingPlatformBlockEntity platform) {
            platform.open(serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }
}
