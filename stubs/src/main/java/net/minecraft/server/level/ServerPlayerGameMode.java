// Stand-in for Minecraft's ServerPlayerGameMode (not the real game): only the members the project calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** A server player's game mode and what the player does to blocks with it: using and breaking them. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(final ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return this.gameType;
    }

    /** Whether the mode changed. */
    public boolean changeGameModeForPlayer(final GameType gameType) {
        final boolean changed = this.gameType != gameType;
        this.gameType = gameType;
        return changed;
    }

    /** The player uses the stack in hand in the air: nothing while its item cools down, else what the item does. */
    public InteractionResult useItem(final ServerPlayer player, final Level level, final ItemStack stack, final InteractionHand hand) {
        // No spectator check here; the real method gives PASS in spectator mode.
        return player.getCooldowns().isOnCooldown(stack) ? InteractionResult.PASS : stack.use(level, player, hand);
    }

    /**
     * The player uses the block it looks at with the stack in hand: the block acts first (with an empty hand when it
     * asks for that), then, when the block passed, the item.
     */
    public InteractionResult useItemOn(final ServerPlayer player, final Level level, final ItemStack stack, final InteractionHand hand,
            final BlockHitResult hit) {
        final BlockState state = level.getBlockState(hit.getBlockPos());
        if (!player.isShiftKeyDown() || stack.isEmpty()) {
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(level, player, hit);
            }
            if (result != InteractionResult.PASS && result != InteractionResult.TRY_WITH_EMPTY_HAND) {
                return result;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** The player breaks the block, unless a listener of {@link BreakBlockEvent} cancels it; whether it broke. */
    public boolean destroyBlock(final BlockPos pos) {
        final Level level = this.player.level();
        if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, this.player)).isCanceled()) {
            return false;
        }
        // Only creative is checked, for drops; the real method also refuses breaking in spectator
        // mode.
        return level.destroyBlock(pos, this.gameType != GameType.CREATIVE);
    }
}
