// Stand-in for Minecraft's VehicleEntity (not the real game): only the members the project calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * A cart or boat: hurt, it takes ten times the damage on a gauge, and past 40 it is destroyed, dropping its item.
 * The gauge doesn't wear off here.
 */
public abstract class VehicleEntity extends Entity {

    private static final float DESTROYED = 40.0F;

    private float damage;

    protected VehicleEntity(final EntityType<?> type, final Level level) {
        super(type, level);
    }

    /** Keeps nothing in step with clients here. */
    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
    }

    public float getDamage() {
        return this.damage;
    }

    public void setDamage(final float damage) {
        this.damage = damage;
    }

    /** Adds the hit to the gauge, destroying the vehicle past its limit; whether it was hurt. */
    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        if (this.isRemoved() || amount <= 0.0F) {
            return false;
        }
        // The game also removes it at once when hit by a player in creative mode; not here.
        this.setDamage(this.getDamage() + amount * 10.0F);
        if (this.getDamage() > DESTROYED) {
            this.destroy(level, source);
        }
        return true;
    }

    public void destroy(final ServerLevel level, final DamageSource source) {
        this.destroy(level, this.getDropItem());
    }

    /** Kills it and drops the item. */
    protected void destroy(final ServerLevel level, final Item item) {
        this.kill(level);
        Block.popResource(level, this.blockPosition(), new ItemStack(item));
    }

    protected abstract Item getDropItem();
}
