// Stand-in for Minecraft's EntityBlock (not the real game): only the members the project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A block that keeps a block entity where it stands. */
public interface EntityBlock {

    @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state);

    /** What ticks the block entity, or null when nothing does. */
    default <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                            final BlockEntityType<T> type) {
        return null;
    }
}
