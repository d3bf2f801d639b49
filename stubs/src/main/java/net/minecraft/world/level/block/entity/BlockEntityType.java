// Stand-in for Minecraft's BlockEntityType (not the real game): only the members the project calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity: how to make one, and the blocks that keep it. */
public final class BlockEntityType<T extends BlockEntity> {
    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(final BlockEntitySupplier<? extends T> factory, final Block... validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.of(validBlocks);
    }

    public T create(final BlockPos pos, final BlockState state) {
        return this.factory.create(pos, state);
    }

    public boolean isValid(final BlockState state) {
        return this.validBlocks.contains(state.getBlock());
    }

    /** Makes a block entity at a place. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {

        T create(BlockPos pos, BlockState state);
    }
}
