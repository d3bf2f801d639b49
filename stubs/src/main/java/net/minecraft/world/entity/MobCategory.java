// Stand-in for Minecraft's MobCategory (not the real game): only the members the project calls.
package net.minecraft.world.entity;

/** What kind of thing an entity type is, for spawning. */
public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    MISC
}
