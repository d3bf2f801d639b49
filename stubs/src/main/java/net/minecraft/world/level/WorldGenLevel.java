// Stand-in for Minecraft's WorldGenLevel (not the real game): only the members the project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** A world as world generation sees it: blocks to read and set, within the build height. */
public interface WorldGenLevel {

    /** The world being generated. */
    ServerLevel getLevel();

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /** The lowest y a block can be at. */
    int getMinY();

    /** The highest y a block can be at. */
    int getMaxY();

    /** The y just above the column's top block, as the heightmap of that type counts blocks. */
    int getHeight(Heightmap.Types type, int x, int z);
}
