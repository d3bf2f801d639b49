// Stand-in for Minecraft's BlockPlaceContext (not the real game): only the members the project calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

/** A player placing a block. */
public class BlockPlaceContext extends UseOnContext {

    public BlockPlaceContext(final Player player, final InteractionHand hand, final BlockHitResult hitResult) {
        super(player, hand, hitResult);
    }

    public BlockPlaceContext(final UseOnContext context) {
        this(context.getPlayer(), context.getHand(), context.getHitResult());
    }

    /** Where the block goes: the clicked block when it may be replaced, else the one beside it on the clicked face. */
    @Override
    public BlockPos getClickedPos() {
        final BlockPos clicked = super.getClickedPos();
        return this.getLevel().getBlockState(clicked).canBeReplaced(this) ? clicked : clicked.relative(this.getClickedFace());
    }

    /** The horizontal direction the player looks. */
    public Direction getHorizontalDirection() {
        final float yaw = ((this.getPlayer().getYRot() % 360.0F) + 360.0F) % 360.0F;
        return switch (Math.round(yaw / 90.0F) % 4) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }
}
