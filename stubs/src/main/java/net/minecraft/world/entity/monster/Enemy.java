// Stand-in for Minecraft's Enemy (not the real game): only the members the project calls.
package net.minecraft.world.entity.monster;

/** Marks the kinds of entity that are hostile to players. */
public interface Enemy {
}
