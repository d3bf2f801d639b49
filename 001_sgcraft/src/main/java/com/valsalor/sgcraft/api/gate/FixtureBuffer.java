package com.valsalor.sgcraft.api.gate;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/// Blocks to place around a gate (its DHD, steps, platform), gathered before any is placed.
public final class FixtureBuffer {

    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    /// Sets the block at `pos`, replacing one set there before; returns this.
    public FixtureBuffer set(final BlockPos pos, final BlockState state) {
        // Stored as an immutable copy, so a mutable position changed by the caller after the call
        // leaves the entry where it was set.
        this.blocks.put(pos.immutable(), Objects.requireNonNull(state, "state"));
        return this;
    }

    /// The blocks in the order they were first set.
    public Map<BlockPos, BlockState> blocks() {
        // A read-only view, so later set calls show through it.
        return Collections.unmodifiableMap(this.blocks);
    }
}
