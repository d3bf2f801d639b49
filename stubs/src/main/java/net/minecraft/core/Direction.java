// Stand-in for Minecraft's Direction (not the real game): only the members the project calls.
package net.minecraft.core;

/** The six directions along the axes. */
public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST
}
