// Stand-in for Minecraft's SectionPos (not the real game): only the members the project calls.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

/** A chunk section's position: block coordinates divided by 16, rounded down; packed into a long as x, z and y. */
public final class SectionPos {

    /**
     * SectionPos has no equals or hashCode here, so equal coordinates don't make equal sections;
     * Minecraft's extends Vec3i and compares coordinates.
     */
    private final int x;
    private final int y;
    private final int z;

    private SectionPos(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SectionPos of(final ChunkPos chunk, final int y) {
        return new SectionPos(chunk.x(), y, chunk.z());
    }

    /** The block at the section's lowest corner. */
    public BlockPos origin() {
        return new BlockPos(sectionToBlockCoord(this.x), sectionToBlockCoord(this.y), sectionToBlockCoord(this.z));
    }

    public static int blockToSectionCoord(final int coord) {
        return coord >> 4;
    }

    public static int blockToSectionCoord(final double coord) {
        return blockToSectionCoord((int) Math.floor(coord));
    }

    public static int sectionToBlockCoord(final int coord) {
        return coord << 4;
    }

    /** 22 bits of x, 22 of z and 20 of y. */
    public static long asLong(final int x, final int y, final int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int x(final long packed) {
        return (int) (packed << 0 >> 42);
    }

    public static int y(final long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(final long packed) {
        return (int) (packed << 22 >> 42);
    }

    /** The packed section holding the packed block position. */
    public static long blockToSection(final long blockPos) {
        final BlockPos pos = BlockPos.of(blockPos);
        return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    /** The section holding the block. */
    public static SectionPos of(final Vec3i pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    /** The section holding the block, packed. */
    public static long asLong(final BlockPos pos) {
        return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public int minBlockX() {
        return sectionToBlockCoord(this.x);
    }

    public int minBlockY() {
        return sectionToBlockCoord(this.y);
    }

    public int minBlockZ() {
        return sectionToBlockCoord(this.z);
    }

    /** The section packed in the long. */
    public static SectionPos of(final long packed) {
        return new SectionPos(x(packed), y(packed), z(packed));
    }

    @Override
    public String toString() {
        return "SectionPos[" + this.x + ", " + this.y + ", " + this.z + "]";
    }
}
