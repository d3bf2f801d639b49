package com.valsalor.sgcraft.mod.entity;

import com.mojang.serialization.Codec;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// A drone, fired from a jumper's bays. It flies out ahead, turns after its target, or after the nearest hostile
/// ahead when it has none, and strikes the first it reaches; it never strikes its ship or those aboard. Against a
/// block, or after [#LIFE] ticks, it burns out.
public class DroneEntity extends Entity {

    /// Blocks a tick.
    static final double SPEED = 1.2;
    /// The most a drone turns in a tick, in radians.
    private static final double TURN = Math.toRadians(30.0);
    /// How far, in blocks, a drone without a target looks for a hostile.
    private static final double SEEK = 32.0;
    /**
     * At SPEED 1.2, a drone flies at most 240 blocks before it burns out.
     */
    private static final int LIFE = 200;

    private @Nullable UUID ship;
    private @Nullable UUID owner;
    /**
     * The target's entity id, with -1 meaning none. It is not saved.
     */
    private int target = -1;
    private boolean friendlyFire;
    private float damage;
    private int age;

    public DroneEntity(final EntityType<? extends DroneEntity> type, final Level level) {
        super(type, level);
        // The drone moves by setPos. Block hits are checked by hand in tick.
        this.noPhysics = true;
    }

    /// Fires a drone from `from` along `heading`, for `owner` aboard `ship`, after `target` if it may strike it: a
    /// hostile, or anything living with friendly fire on.
    static void launch(final ServerLevel level, final Vec3 from, final Vec3 heading, final Entity ship, final Entity owner,
                       final @Nullable Entity target, final boolean friendlyFire, final float damage) {
        final DroneEntity drone = new DroneEntity(SGEntityTypes.DRONE, level);
        drone.ship = ship.getUUID();
        drone.owner = owner.getUUID();
        drone.friendlyFire = friendlyFire;
        drone.damage = damage;
        // A target it may not strike is dropped at launch, and the drone seeks hostiles instead.
        drone.target = target != null && drone.mayStrike(target) ? target.getId() : -1;
        // The drone takes the ship's yaw at level pitch. Its motion, not its rotation, decides
        // where it flies.
        drone.snapTo(from.x, from.y, from.z, ship.getYRot(), 0.0F);
        drone.setDeltaMovement(heading.normalize().scale(SPEED));
        level.addFreshEntity(drone);
    }

    @Override
    public void tick() {
        super.tick();
        // On clients the drone only drifts along its motion. Turning, striking and burning out
        // happen on the server.
        if (!(this.level() instanceof final ServerLevel level)) {
            this.setPos(this.position().add(this.getDeltaMovement()));
            return;
        }
        // Age is saved, so reloading doesn't renew a drone's life.
        if (++this.age > LIFE) {
            this.discard();
            return;
        }
        final Entity aim = this.aim(level);
        if (aim != null) {
            // Aims at the middle of the target's box, not at its feet.
            this.setDeltaMovement(turned(this.getDeltaMovement(), aim.getBoundingBox().getCenter().subtract(this.position())));
        }
        final Vec3 motion = this.getDeltaMovement();
        // The box covers the whole tick's move plus 0.3 blocks, so a fast drone can't skip past an
        // entity between ticks.
        final AABB path = this.getBoundingBox().expandTowards(motion.x, motion.y, motion.z).inflate(0.3);
        final Entity struck = level.getEntities(this, path, this::mayStrike).stream()
                .filter(entity -> entity == aim || entity instanceof Enemy)
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(this))).orElse(null);
        if (struck != null) {
            // If the owner can't be found in this world, the damage has no owner.
            struck.hurtServer(level, this.damageSources().thrown(this, this.owner == null ? null : level.getEntity(this.owner)),
                              this.damage);
            this.discard();
        } else if (!level.noBlockCollision(this, this.getBoundingBox().move(motion))) {
            this.discard();
        } else {
            this.setPos(this.position().add(motion));
        }
    }

    /// What it flies after: its target while that lives and is in this world, else the nearest hostile ahead.
    private @Nullable Entity aim(final ServerLevel level) {
        final Entity chosen = this.target < 0 ? null : level.getEntity(this.target);
        if (chosen != null && chosen.isAlive()) {
            return chosen;
        }
        // A dead or missing target is forgotten for good, and from then on the drone seeks.
        this.target = -1;
        final Vec3 heading = this.getDeltaMovement().normalize();
        // A dot product above 0.5 keeps only hostiles within 60 degrees of the heading.
        return level.getEntities(this, this.getBoundingBox().inflate(SEEK), entity -> entity instanceof Enemy
                        && this.mayStrike(entity) && entity.position().subtract(this.position()).normalize().dot(heading) > 0.5)
                .stream().min(Comparator.comparingDouble(entity -> entity.distanceToSqr(this))).orElse(null);
    }

    /// Whether it may strike the entity: a living one not aboard its ship, hostile or with friendly fire on.
    private boolean mayStrike(final Entity entity) {
        return entity instanceof LivingEntity && entity.isAlive() && (entity instanceof Enemy || this.friendlyFire)
                && !entity.getUUID().equals(this.ship) && !entity.getRootVehicle().getUUID().equals(this.ship);
    }

    /// The motion turned toward `to` by at most [#TURN], its speed kept.
    static Vec3 turned(final Vec3 motion, final Vec3 to) {
        final Vec3 from = motion.normalize();
        final Vec3 want = to.normalize();
        // Clamped because rounding can push the dot just past ±1, where acos gives NaN.
        final double angle = Math.acos(Math.clamp(from.dot(want), -1.0, 1.0));
        if (angle <= TURN) {
            // Close enough to turn in one tick, the drone points straight at it. Either way its
            // speed is set to SPEED.
            return want.scale(SPEED);
        }
        // Turn within the plane of the two headings; for opposite ones, any plane through the heading will do.
        Vec3 side = want.subtract(from.scale(from.dot(want)));
        if (side.length() < 1e-6) {
            // Any axis not nearly parallel to the heading gives a side at right angles to it.
            side = Math.abs(from.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0).subtract(from.scale(from.y))
                    : new Vec3(1.0, 0.0, 0.0).subtract(from.scale(from.x));
        }
        // The unit heading and the unit side, weighted by cos and sin of TURN, give a unit vector
        // 30 degrees toward the side.
        return from.scale(Math.cos(TURN)).add(side.normalize().scale(Math.sin(TURN))).scale(SPEED);
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        // Drones can't be shot down.
        return false;
    }

    /// A drone keeps nothing in sync beyond where it is and how it moves.
    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        this.ship = input.read("ship", UUIDUtil.CODEC).orElse(null);
        this.owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        this.friendlyFire = input.read("friendly_fire", Codec.BOOL).orElse(false);
        this.damage = input.read("damage", Codec.FLOAT).orElse(0.0F);
        this.age = input.read("age", Codec.INT).orElse(0);
    }

    /// Its target isn't kept, as entity ids don't outlast a reload: the drone seeks anew.
    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        if (this.ship != null) {
            output.store("ship", UUIDUtil.CODEC, this.ship);
        }
        if (this.owner != null) {
            output.store("owner", UUIDUtil.CODEC, this.owner);
        }
        output.store("friendly_fire", Codec.BOOL, this.friendlyFire);
        output.store("damage", Codec.FLOAT, this.damage);
        output.store("age", Codec.INT, this.age);
    }
}
