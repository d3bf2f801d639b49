// Stand-in for Minecraft's LivingEntity (not the real game): only the members the project calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** An entity with health and hands. */
public abstract class LivingEntity extends Entity {

    protected LivingEntity(final Level level, final UUID uuid) {
        super(level, uuid);
    }
}
