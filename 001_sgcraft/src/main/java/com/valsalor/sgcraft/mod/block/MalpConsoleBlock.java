/*
 * Connects a console block to MALP items and to the MalpLinks screen. Placing the block records
 * its facing, and the placer becomes owner of the block entity's power component. A server-side
 * ticker drives MalpConsoleBlockEntity.serverTick. Using a MALP item on the console writes the
 * console's dimension and position into the item's MALP_CONSOLE component, so the pairing is
 * stored on the item. Any other use opens MalpLinks for that position on the server.
 */
package com.valsalor.sgcraft.mod.block;

import com.valsalor.sgcraft.mod.block.entity.MalpConsoleBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.valsalor.sgcraft.mod.item.MalpItem;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.malp.MalpLinks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/// A MALP console, its monitor facing its front: used, it opens for driving the MALPs paired with it; used with a
/// MALP in hand, it pairs that MALP with itself. It runs off a power unit under it, as a dialing computer does.
public final class MalpConsoleBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Encodes only the block properties; the console has no settings of its own.
     */
    public static final MapCodec<MalpConsoleBlock> CODEC = simpleCodec(MalpConsoleBlock::new);

    public MalpConsoleBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<MalpConsoleBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /// Faces whoever places it.
    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The opposite of the placer's view, so the monitor faces the player who placed it.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new MalpConsoleBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                           final BlockEntityType<T> type) {
        // Null on the client and for any other entity type. The double cast is unchecked, and the
        // type comparison is what makes it hold.
        return level.isClientSide() || type != SGBlockEntityTypes.MALP_CONSOLE ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<MalpConsoleBlockEntity>) MalpConsoleBlockEntity::serverTick;
    }

    /// The one who places it owns it.
    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final @Nullable LivingEntity placer,
                            final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Any Player counts here, so the owner is also written to the client's copy of the entity
        // when this runs there.
        if (placer instanceof final Player player && level.getBlockEntity(pos) instanceof final MalpConsoleBlockEntity console) {
            console.power().setOwner(player.getUUID());
        }
    }

    /// A MALP in hand is paired with the console, for those who may handle it; anything else uses the console.
    @Override
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos,
                                          final Player player, final InteractionHand hand, final BlockHitResult hit) {
        // TRY_WITH_EMPTY_HAND passes any non-MALP item on to useWithoutItem, so the console opens
        // whatever else is in hand.
        if (!stack.is(SGItems.MALP)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // FAIL ends the interaction without falling back to useWithoutItem, so someone who may not
        // handle the MALP doesn't open the console this way either.
        if (!MalpItem.mayHandle(stack, player)) {
            return InteractionResult.FAIL;
        }
        // Only the server writes the component, and a new pairing overwrites any earlier console
        // stored on the stack. The GlobalPos carries the dimension, so the same coordinates in
        // another world are a different console.
        if (!level.isClientSide()) {
            stack.set(SGDataComponents.MALP_CONSOLE, GlobalPos.of(level.dimension(), pos));
            player.displayClientMessage(Component.literal("The MALP is paired with this console"), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player,
                                               final BlockHitResult hit) {
        // Only the server opens the screen; the client returns SUCCESS just so the hand swings.
        if (player instanceof final ServerPlayer serverPlayer) {
            MalpLinks.open(serverPlayer, GlobalPos.of(level.dimension(), pos));
        }
        return InteractionResult.SUCCESS;
    }
}
