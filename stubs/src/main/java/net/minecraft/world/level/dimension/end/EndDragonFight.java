// Stand-in for Minecraft's EndDragonFight (not the real game): only the members the project calls.
package net.minecraft.world.level.dimension.end;

/** The End's dragon fight; nothing of it runs here. */
public class EndDragonFight {
}
