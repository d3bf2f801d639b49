// Stand-in for NeoForge's LivingDamageEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** Posted around damage a living entity takes. */
public abstract class LivingDamageEvent extends Event {
    private final LivingEntity entity;
    private final DamageSource source;

    protected LivingDamageEvent(final LivingEntity entity, final DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public LivingEntity getEntity() {
        return this.entity;
    }

    public DamageSource getSource() {
        return this.source;
    }

    /** Posted once the damage was taken. */
    public static class Post extends LivingDamageEvent {
        private final float newDamage;

        public Post(final LivingEntity entity, final DamageSource source, final float newDamage) {
            super(entity, source);
            this.newDamage = newDamage;
        }

        public float getNewDamage() {
            return this.newDamage;
        }
    }
}
