// Stand-in for Minecraft's Relative (not the real game): only the members the project calls.
package net.minecraft.world.entity;

/** The parts of a teleport taken as offsets from where the entity is rather than as places. */
public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
