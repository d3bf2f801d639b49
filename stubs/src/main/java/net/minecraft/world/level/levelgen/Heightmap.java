// Stand-in for Minecraft's Heightmap (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen;

/** The height of the top block of each column, by what counts as a block. */
public final class Heightmap {

    private Heightmap() {
    }

    /** What counts: here every kind counts every block that isn't air. */
    public enum Types {
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
