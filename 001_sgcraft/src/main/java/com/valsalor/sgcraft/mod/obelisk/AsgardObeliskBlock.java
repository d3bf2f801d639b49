/*
 * Defines a two-block-tall obelisk whose state holds a horizontal facing and which half it is;
 * only the lower half gets a block entity, and only on the server does it get a ticker, which
 * carries the beams along. Placement needs air above; setPlacedBy then writes the upper half and
 * makes the placing player the owner. Using either half finds the lower half's block entity and,
 * on the server, hands it to Obelisks to link (sneaking) or to beam. Removing either half also
 * removes the matching other half.
 */
package com.valsalor.sgcraft.mod.obelisk;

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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/// An Asgard obelisk, two blocks tall, facing where travellers land. Its lower half keeps the block entity; the
/// halves are placed, and broken, together. Obelisks of one kind (plain or knotwork) link only with their own kind.
public final class AsgardObeliskBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Serialises the block's properties together with its kind string, and rebuilds the block
     * through the constructor.
     */
    public static final MapCodec<AsgardObeliskBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(), Codec.STRING.fieldOf("kind").forGetter(AsgardObeliskBlock::kind)
    ).apply(instance, AsgardObeliskBlock::new));

    /**
     * Vanilla's two-block property, LOWER or UPPER.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /**
     * Obelisks.link compares this string with equals, so blocks given the same kind link with each
     * other.
     */
    private final String kind;

    public AsgardObeliskBlock(final Properties properties, final String kind) {
        super(properties);
        this.kind = kind;
        // A freshly placed block is the lower half; setPlacedBy sets UPPER on the block above it.
        this.registerDefaultState(this.stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    public MapCodec<AsgardObeliskBlock> codec() {
        return CODEC;
    }

    /// The obelisk's kind; only obelisks of one kind link.
    public String kind() {
        return this.kind;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or setValue on either one throws.
        builder.add(FACING, HALF);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // Returning null for the upper half leaves one block entity per obelisk; callers holding
        // the upper half look one block below.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new AsgardObeliskBlockEntity(pos, state) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                           final BlockEntityType<T> type) {
        // The unchecked cast is sound because type was just checked to be the obelisk's block
        // entity type.
        return level.isClientSide() || type != SGBlockEntityTypes.ASGARD_OBELISK ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<AsgardObeliskBlockEntity>) (tickLevel, pos, tickState, obelisk) ->
                        obelisk.serverTick((ServerLevel) tickLevel);
    }

    /// Faces the one placing it, so they stand in front; refused where the upper half has no room.
    @Override
    public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Null refuses the placement. Example: a player looking north gets an obelisk facing
        // south, so front() lies two blocks south, on the player's side.
        return context.getLevel().getBlockState(context.getClickedPos().above()).isAir()
                ? this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite()) : null;
    }

    /// Places the upper half over the lower, and gives the obelisk to the one who placed it.
    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final @Nullable LivingEntity placer,
                            final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The upper state is copied from the lower one, so it keeps the same facing; UPDATE_ALL
        // notifies neighbours and clients.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        // Only a player becomes the owner; any other placer leaves the obelisk unowned.
        if (placer instanceof final Player player && level.getBlockEntity(pos) instanceof final AsgardObeliskBlockEntity obelisk) {
            obelisk.setOwner(player.getUUID(), player.getGameProfile().name());
        }
    }

    /// Using either half beams the player to the linked obelisk; sneaking, it chooses the obelisk for linking.
    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // Example: using the upper half at y=65 looks up the block entity at y=64.
        final BlockPos lower = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
        // On the client the player is not a ServerPlayer, so nothing runs there.
        if (player instanceof final ServerPlayer serverPlayer
                && level.getBlockEntity(lower) instanceof final AsgardObeliskBlockEntity obelisk) {
            if (player.isShiftKeyDown()) {
                Obelisks.link(serverPlayer, obelisk);
            } else {
                Obelisks.transport(serverPlayer, obelisk);
            }
        }
        // SUCCESS is returned even when no block entity was found.
        return InteractionResult.SUCCESS;
    }

    /// Once a half is gone, the other half goes too.
    @Override
    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos,
                                               final boolean movedByPiston) {
        // The partner is one block above the lower half, or one below the upper half.
        final BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        final BlockState there = level.getBlockState(other);
        // Checking the block and the opposite half keeps an unrelated block, or another obelisk's
        // same half, from being removed. When the partner goes, its own call looks back here,
        // where this block is already gone, so the removal stops there.
        if (there.is(this) && there.getValue(HALF) != state.getValue(HALF)) {
            // Level.removeBlock clears the partner without dropping an item for it.
            level.removeBlock(other, false);
        }
    }
}
