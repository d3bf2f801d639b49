// Stand-in for Minecraft's BlockPos (not the real game): only the members the project calls.
package net.minecraft.core;

/** A block's position. */
public class BlockPos extends Vec3i {

    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public BlockPos(final int x, final int y, final int z) {
        super(x, y, z);
    }

    public BlockPos offset(final int x, final int y, final int z) {
        return new BlockPos(this.getX() + x, this.getY() + y, this.getZ() + z);
    }

    /** This position, as one that can't change; a plain BlockPos is that already. */
    public BlockPos immutable() {
        return this;
    }
}
