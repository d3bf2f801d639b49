// Stand-in for Minecraft's DamageSource (not the real game): only the members the project calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import net.minecraft.world.phys.Vec3;

/** What hurt an entity: a kind of damage by name, and the entities behind it, if any. */
public class DamageSource {
    private final String type;
    private final @Nullable Entity directEntity;
    private final @Nullable Entity causingEntity;

    public DamageSource(final String type, final @Nullable Entity directEntity, final @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** The kind of damage, as the damage type's name. */
    public String type() {
        return this.type;
    }

    public @Nullable Entity getDirectEntity() {
        return this.directEntity;
    }

    public @Nullable Entity getEntity() {
        return this.causingEntity;
    }

    /** Where the damage came from: the entity behind it, else none here. */
    public @Nullable Vec3 getSourcePosition() {
        // Unlike Minecraft's, this falls back to the causing entity when none hit directly.
        final Entity from = this.directEntity != null ? this.directEntity : this.causingEntity;
        return from == null ? null : from.position();
    }
}
