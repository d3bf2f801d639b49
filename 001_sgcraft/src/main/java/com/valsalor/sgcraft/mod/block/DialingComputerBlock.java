/*
 * Adds to the six-part computer desk a DialingComputerBlockEntity in the main block only, and
 * hands ticking and use to DialingComputers by position. Placement records the placing player as
 * owner on the entity's power.
 */
package com.valsalor.sgcraft.mod.block;

import com.valsalor.sgcraft.mod.block.entity.DialingComputerBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.valsalor.sgcraft.mod.computer.DialingComputers;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/// A dialing computer: using any part opens its screen, seating the player in the office chair before it if there
/// is one; using it crouching switches it off or on. The one who places it owns it.
public final class DialingComputerBlock extends ComputerDeskBlock implements EntityBlock {

    public static final MapCodec<DialingComputerBlock> CODEC = simpleCodec(DialingComputerBlock::new);

    public DialingComputerBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<DialingComputerBlock> codec() {
        return CODEC;
    }

    /// The computer's block entity, in its main block only.
    @Override
    public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // The five other parts return null, so getBlockEntity at a part finds nothing and no
        // ticker runs there.
        return state.getValue(PART) == Part.MAIN ? new DialingComputerBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                           final BlockEntityType<T> type) {
        // No cast is needed: the lambda ignores its entity and passes DialingComputers.tick only
        // the server level and the main block's position, the one place an entity exists.
        return level.isClientSide() || type != SGBlockEntityTypes.DIALING_COMPUTER ? null
                : (tickLevel, pos, tickState, computer) -> DialingComputers.tick((ServerLevel) tickLevel, pos);
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final @Nullable LivingEntity placer,
                            final ItemStack stack) {
        // super places the other five parts first, on the server; pos is the main block, since the
        // placed state keeps the default MAIN part.
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a Player placer becomes owner; any other living entity leaves setOwner uncalled.
        if (placer instanceof final Player player && level.getBlockEntity(pos) instanceof final DialingComputerBlockEntity computer) {
            computer.power().setOwner(player.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player,
                                               final BlockHitResult hit) {
        // Only the server acts; pos is whichever part was clicked, not necessarily the main block,
        // and isShiftKeyDown picks togglePower over use.
        if (player instanceof final ServerPlayer serverPlayer) {
            if (serverPlayer.isShiftKeyDown()) {
                DialingComputers.togglePower(serverPlayer, pos);
            } else {
                DialingComputers.use(serverPlayer, pos);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
