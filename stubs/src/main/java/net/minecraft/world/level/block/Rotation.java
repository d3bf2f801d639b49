// Stand-in for Minecraft's Rotation (not the real game): only the members the project calls.
package net.minecraft.world.level.block;

/** A turn about the vertical axis, in quarter turns clockwise. */
public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90
}
