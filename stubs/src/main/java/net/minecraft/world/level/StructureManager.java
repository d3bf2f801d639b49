// Stand-in for Minecraft's StructureManager (not the real game): only the members the project calls.
package net.minecraft.world.level;

/** The structures of a world being generated; nothing is looked up in it here. */
public class StructureManager {
}
