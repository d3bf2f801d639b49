package com.valsalor.sgcraft.mod.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jspecify.annotations.Nullable;

/// One box of a jumper's hull as a part of it, so that others stand on the hull, bump into it and use it: the jumper
/// puts its parts in place every tick, and a blow or a use of a part goes to the jumper. A part the jumper has no box
/// for at its heading shrinks to nothing.
final class JumperHullPart extends PartEntity<Entity> {

    JumperHullPart(final Entity jumper) {
        super(jumper);
        // The jumper places the part every tick. With noPhysics set, the part's own movement never
        // collides with blocks, so nothing pushes it off the place it was given.
        this.noPhysics = true;
    }

    /// Makes the part the box; null shrinks it to nothing where the jumper is.
    void place(final @Nullable AABB box) {
        // A zero-size box at the jumper's position, so a part the jumper has no box for can't be
        // stood on, bumped into or picked.
        final AABB to = box != null ? box : new AABB(this.getParent().position(), this.getParent().position());
        final Vec3 center = to.getCenter();
        // setPos rebuilds the bounding box from the part's dimensions, so setBoundingBox has to
        // come after it. The position is the box's bottom centre, as for any entity.
        this.setPos(center.x, to.minY, center.z);
        this.setBoundingBox(to);
    }

    @Override
    public boolean canBeCollidedWith(final @Nullable Entity entity) {
        return true;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        // Blows go through the jumper's own hurt handling, so its shield and hull apply to hits on
        // any part.
        return this.getParent().hurtServer(level, source, amount);
    }

    @Override
    public InteractionResult interact(final Player player, final InteractionHand hand, final Vec3 location) {
        return this.getParent().interact(player, hand, location);
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /// A part is placed by its jumper on either side and keeps nothing of its own.
    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
    }

    /// A part isn't saved ([#shouldBeSaved]); its jumper makes it anew.
    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
    }

    /// A part isn't saved ([#shouldBeSaved]); its jumper makes it anew.
    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
    }
}
