// Stand-in for Minecraft's EntityHitResult (not the real game): only the members the project calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** Where a look or shot met an entity: the entity and the point. */
public class EntityHitResult {
    private final Entity entity;
    private final Vec3 location;

    public EntityHitResult(final Entity entity, final Vec3 location) {
        this.entity = entity;
        this.location = location;
    }

    public Entity getEntity() {
        return this.entity;
    }

    public Vec3 getLocation() {
        return this.location;
    }
}
