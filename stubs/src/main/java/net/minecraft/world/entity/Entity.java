// Stand-in for Minecraft's Entity (not the real game): only the members the project calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** Something in a world with an id of its own; it doesn't move or tick here. */
public abstract class Entity {

    private final UUID uuid;
    private final Level level;

    protected Entity(final Level level, final UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public Level level() {
        return this.level;
    }
}
