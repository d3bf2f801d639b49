// Stand-in for Minecraft's BlockItem (not the real game): only the members the project calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The item that places a block; made, it becomes the block's item. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(final Block block, final Properties properties) {
        super(properties);
        this.block = block;
        Block.registerItem(block, this);
    }

    public Block getBlock() {
        return this.block;
    }

    /** Places the block where the click points, then tells it who placed it; the stack gives one up. */
    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final BlockPlaceContext place = new BlockPlaceContext(context);
        final Level level = context.getLevel();
        final BlockPos pos = place.getClickedPos();
        final BlockState state = this.block.getStateForPlacement(place);
        if (state == null || !level.getBlockState(pos).canBeReplaced(place)) {
            return InteractionResult.FAIL;
        }
        // Unlike the game's BlockItem, no sound plays and no game event is sent.
        level.setBlock(pos, state, Block.UPDATE_ALL);
        this.block.setPlacedBy(level, pos, state, context.getPlayer(), context.getItemInHand());
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}
