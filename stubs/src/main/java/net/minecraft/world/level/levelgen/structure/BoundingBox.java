// Stand-in for Minecraft's BoundingBox (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure;

/** A box of blocks, both corners included. */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    public boolean isInside(final int x, final int y, final int z) {
        return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY && z >= this.minZ && z <= this.maxZ;
    }
}
