// Stand-in for Minecraft's Mob (not the real game): only the members the project calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A living entity with a mind of its own, which doesn't think here. */
public abstract class Mob extends LivingEntity {
    private int noActionTime;

    protected Mob(final EntityType<? extends Mob> type, final Level level) {
        super(type, level);
    }

    /** Keeps the mob from despawning; nothing despawns here. */
    public void setPersistenceRequired() {
    }

    /** How long it has done nothing, in ticks: a long idle mob despawns sooner. */
    public void setNoActionTime(final int ticks) {
        this.noActionTime = ticks;
    }

    public int getNoActionTime() {
        return this.noActionTime;
    }
}
