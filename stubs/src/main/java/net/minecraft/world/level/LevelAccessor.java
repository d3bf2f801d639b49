// Stand-in for Minecraft's LevelAccessor (not the real game): only the members the project calls.
package net.minecraft.world.level;

/** A world as blocks reach it when fluids are put into them. */
public interface LevelAccessor extends LevelReader {
}
