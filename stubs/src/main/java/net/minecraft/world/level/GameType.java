// Stand-in for Minecraft's GameType (not the real game): only the members the project calls.
package net.minecraft.world.level;

/** How a player plays: the game modes. */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
