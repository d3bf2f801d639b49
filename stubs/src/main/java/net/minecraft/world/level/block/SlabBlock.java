// Stand-in for Minecraft's SlabBlock (not the real game): only the members the project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A half block. */
public class SlabBlock extends Block {

    /**
     * No slab type property here, unlike the game's.
     */
    public SlabBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }
}
