// Stand-in for NeoForge's PartEntity (not the real loader): only the members the project calls.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** A part of an entity made of several, an entity of its own that answers to its parent. */
public abstract class PartEntity<T extends Entity> extends Entity {

    private final T parent;

    public PartEntity(final T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return this.parent;
    }
}
