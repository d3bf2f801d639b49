// Stand-in for Minecraft's ItemEntity (not the real game): only the members the project calls.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An item stack lying in the world. */
public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(final Level level, final double x, final double y, final double z, final ItemStack item) {
        super(EntityTypes.ITEM, level);
        this.item = item;
        // Starts still here; the game gives a new item a small random toss.
        this.setPos(x, y, z);
    }

    public ItemStack getItem() {
        return this.item;
    }

    /** Keeps nothing in step with clients here. */
    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
    }

    /** Nothing of it is saved here. */
    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
    }

    /** Nothing hurts it here. */
    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        return false;
    }
}
