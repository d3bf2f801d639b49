// Stand-in for NeoForge's BlockSnapshot (not the real loader): only the members the stand-in calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block as it stood before a change: where, and its state. */
public final class BlockSnapshot {
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(final BlockPos pos, final BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    /** The block at {@code pos} as it stands now. */
    public static BlockSnapshot create(final ResourceKey<Level> dimension, final Level level, final BlockPos pos, final int flags) {
        // Drops the dimension and flags, which NeoForge's snapshot keeps.
        return new BlockSnapshot(pos.immutable(), level.getBlockState(pos));
    }

    public BlockPos getPos() {
        return this.pos;
    }

    public BlockState getState() {
        return this.state;
    }
}
