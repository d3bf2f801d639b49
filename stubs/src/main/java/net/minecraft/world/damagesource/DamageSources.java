// Stand-in for Minecraft's DamageSources (not the real game): only the members the project calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** Makes a world's damage sources. */
public class DamageSources {

    public DamageSource fellOutOfWorld() {
        return new DamageSource("out_of_world", null, null);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }

    /** Magic sent by `source` on behalf of `cause`, as a potion thrown or a spell cast. */
    public DamageSource indirectMagic(final Entity source, final @Nullable Entity cause) {
        return new DamageSource("indirect_magic", source, cause);
    }

    /** Something thrown or fired, as a drone, by `cause`. */
    public DamageSource thrown(final Entity source, final @Nullable Entity cause) {
        return new DamageSource("thrown", source, cause);
    }

    /** Flying into a block. */
    public DamageSource flyIntoWall() {
        return new DamageSource("fly_into_wall", null, null);
    }

    /** A mob's blow. */
    public DamageSource mobAttack(final LivingEntity mob) {
        // Minecraft names this damage type mob_attack, but this stub names it mob.
        return new DamageSource("mob", mob, mob);
    }

    /** An arrow, shot by `owner`. */
    public DamageSource arrow(final Entity arrow, final @Nullable Entity owner) {
        return new DamageSource("arrow", arrow, owner);
    }
}
