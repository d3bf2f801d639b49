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
}
