// Stand-in for Minecraft's BlockEntityTicker (not the real game): only the members the project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Runs a block entity's work once a tick. */
@FunctionalInterface
public interface BlockEntityTicker<T extends BlockEntity> {

    void tick(Level level, BlockPos pos, BlockState state, T blockEntity);
}
