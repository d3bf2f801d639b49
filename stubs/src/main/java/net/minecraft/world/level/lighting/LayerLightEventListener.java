// Stand-in for Minecraft's LayerLightEventListener (not the real game): only the members the project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** One kind of a world's light. */
public interface LayerLightEventListener {

    /** The light at the block, from 0 to 15. */
    int getLightValue(BlockPos pos);
}
