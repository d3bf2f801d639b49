// Stand-in for Minecraft's UseOnContext (not the real game): only the members the project calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A player using the item in a hand on a block: who, with which hand, and where the click met the block. */
public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;

    public UseOnContext(final Player player, final InteractionHand hand, final BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
    }

    public Player getPlayer() {
        return this.player;
    }

    public InteractionHand getHand() {
        return this.hand;
    }

    /** The stack used: what the player holds in the hand. */
    public ItemStack getItemInHand() {
        return this.player.getItemInHand(this.hand);
    }

    public Level getLevel() {
        // This stub reads the level from the player, so a null player throws. Minecraft keeps the
        // level it was given.
        return this.player.level();
    }

    public BlockPos getClickedPos() {
        return this.hitResult.getBlockPos();
    }

    protected BlockHitResult getHitResult() {
        return this.hitResult;
    }

    /** The face of the block the click met. */
    public net.minecraft.core.Direction getClickedFace() {
        return this.hitResult.getDirection();
    }
}
