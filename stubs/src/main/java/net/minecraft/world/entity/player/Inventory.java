// Stand-in for Minecraft's player Inventory (not the real game): only the members the project calls.
package net.minecraft.world.entity.player;

/** The player's inventory; 002 only passes it on to the container screen. */
public class Inventory {
}
