// Stand-in for Minecraft's ChunkPos (not the real game): only the members the project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk's position: block coordinates divided by 16, rounded down. */
public record ChunkPos(int x, int z) {

    public static ChunkPos containing(final BlockPos pos) {
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public int getMinBlockX() {
        return this.x << 4;
    }

    public int getMinBlockZ() {
        return this.z << 4;
    }

    /** The x of the block that many blocks into the chunk. */
    public int getBlockX(final int offset) {
        return this.getMinBlockX() + offset;
    }

    public int getBlockZ(final int offset) {
        return this.getMinBlockZ() + offset;
    }

    /** The block at (x, z) within the chunk, at height y. */
    public BlockPos getBlockAt(final int x, final int y, final int z) {
        return new BlockPos(this.getBlockX(x), y, this.getBlockZ(z));
    }

    /** Both coordinates in one long: x in the low half, z in the high. */
    public long pack() {
        return this.x & 0xFFFFFFFFL | (this.z & 0xFFFFFFFFL) << 32;
    }
}
