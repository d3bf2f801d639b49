// Stand-in for Minecraft's LevelReader (not the real game): only the members the project calls.
package net.minecraft.world.level;

/** A world as its blocks' shapes are worked out against. */
public interface LevelReader {
}
