// Stand-in for Minecraft's Arrow (not the real game): only the members the project calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** An arrow. */
public class Arrow extends Entity {
    public Arrow(final EntityType<? extends Arrow> type, final Level level) {
        super(type, level);
    }

    /** Who shot it; damage it deals names its shooter through its damage source here. */
    public void setOwner(final @Nullable Entity owner) {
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
