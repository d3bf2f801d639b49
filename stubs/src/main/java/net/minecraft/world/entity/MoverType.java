// Stand-in for Minecraft's MoverType (not the real game): only the members the project calls.
package net.minecraft.world.entity;

/** What moves an entity. */
public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
