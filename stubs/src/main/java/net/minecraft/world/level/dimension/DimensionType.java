// Stand-in for Minecraft's DimensionType (not the real game): only the members the project calls.
package net.minecraft.world.level.dimension;

/** What kind of world a world is: here only whether the sky lights it. */
public record DimensionType(boolean hasSkyLight) {
}
