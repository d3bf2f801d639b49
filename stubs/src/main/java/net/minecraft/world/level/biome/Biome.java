// Stand-in for Minecraft's Biome (not the real game): only the members the project calls.
package net.minecraft.world.level.biome;

/** A kind of land; nothing of its climate is kept here. */
public final class Biome {
}
