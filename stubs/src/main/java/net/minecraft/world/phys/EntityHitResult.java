// Stand-in for Minecraft's EntityHitResult (not the real game): only the members the project calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** The entity a look or shot met. */
public class EntityHitResult {
    private final Entity entity;

    public EntityHitResult(final Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return this.entity;
    }
}
