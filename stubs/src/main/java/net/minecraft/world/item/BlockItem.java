// Stand-in for Minecraft's BlockItem (not the real game): only the members the project calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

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
}
