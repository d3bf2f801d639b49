// Stand-in for Minecraft's Entity (not the real game): only the members the project calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.BlockPos;
import org.jspecify.annotations.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.damagesource.DamageSources;
import net.neoforged.neoforge.entity.PartEntity;

/** Something in a world with an id of its own; it doesn't move or tick here. */
public abstract class Entity {

    private final UUID uuid;
    private final Level level;

    protected Entity(final Level level, final UUID uuid) {
        this.level = level;
        this.uuid = uuid;
        final net.minecraft.network.syncher.SynchedEntityData.Builder builder = new net.minecraft.network.syncher.SynchedEntityData.Builder();
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    private @Nullable EntityType<?> type;

    /** A new entity of the type, with an id of its own. */
    protected Entity(final EntityType<?> type, final Level level) {
        this(level, UUID.randomUUID());
        this.type = type;
    }

    /** Its type; null for the entities made without one here. */
    public @Nullable EntityType<?> getType() {
        return this.type;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public Level level() {
        return this.level;
    }

    // Where the entity is, the box it takes up there, how it moves and faces: what was last set; nothing moves it here.
    private Vec3 position = Vec3.ZERO;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean shiftKeyDown;
    /** Set when the entity's motion changed on the server and must be sent to its client. */
    public boolean hurtMarked;

    public Vec3 position() {
        return this.position;
    }

    public double getX() {
        return this.position.x;
    }

    public double getY() {
        return this.position.y;
    }

    public double getZ() {
        return this.position.z;
    }

    /** Puts it at the place, with the box it takes up there. */
    public void setPos(final double x, final double y, final double z) {
        this.position = new Vec3(x, y, z);
        this.setBoundingBox(this.makeBoundingBox(this.position));
    }

    /** Moves the entity to the place, keeping its facing. */
    public void teleportTo(final double x, final double y, final double z) {
        this.setPos(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return this.deltaMovement;
    }

    public void setDeltaMovement(final Vec3 motion) {
        this.deltaMovement = motion;
    }

    public float getYRot() {
        return this.yRot;
    }

    public void setYRot(final float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public void setXRot(final float xRot) {
        this.xRot = xRot;
    }

    /** The width and height its type gives it; a player's here. */
    public float getBbWidth() {
        // This stays fixed even when the type is sized otherwise, while Minecraft's reads the
        // entity's own dimensions.
        return 0.6F;
    }

    public float getBbHeight() {
        return 1.8F;
    }

    /** The box it takes up, as last set. */
    public AABB getBoundingBox() {
        return this.bb;
    }

    /** Whether it rides another entity. */
    public boolean isPassenger() {
        return this.vehicle != null;
    }

    public boolean isShiftKeyDown() {
        return this.shiftKeyDown;
    }

    public void setShiftKeyDown(final boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    /** Takes the entity out of its world. */
    public void discard() {
        // Minecraft's also unlinks riders and vehicle and calls onRemovedFromLevel, but here only
        // the flag is set.
        this.removed = true;
    }

    public boolean isAlive() {
        return !this.removed;
    }

    /** Where its eyes are: most of its height up from its position. */
    public Vec3 getEyePosition() {
        return this.position.add(0.0, this.getBbHeight() * 0.85F, 0.0);
    }

    /** The block it stands in. */
    public BlockPos blockPosition() {
        return BlockPos.containing(this.position.x, this.position.y, this.position.z);
    }

    /** What it rides, as {@link #startRiding} recorded it; null once it got off. */
    public @Nullable Entity getVehicle() {
        return this.vehicle;
    }

    /** The bottom of the stack of entities it rides; itself when it rides nothing. */
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.getVehicle() != null) {
            root = root.getVehicle();
        }
        return root;
    }

    /** Runs once a tick while its chunk ticks; nothing by default. */
    public void tick() {
    }

    /** Kills the entity outright. */
    public void kill(final ServerLevel level) {
        // Minecraft's records KILLED as the removal reason, but here it reads as DISCARDED.
        this.discard();
    }

    /** Moves the entity as the transition says; it stays itself here, whatever the world. */
    public @Nullable Entity teleport(final TeleportTransition transition) {
        this.setPos(transition.position().x, transition.position().y, transition.position().z);
        this.setDeltaMovement(transition.deltaMovement());
        this.setYRot(transition.yRot());
        this.setXRot(transition.xRot());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    /** The box it would take up at {@code position}: its type's size, around and up from it. */
    protected AABB makeBoundingBox(final Vec3 position) {
        final double half = this.getBbWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + this.getBbHeight(),
                        position.z + half);
    }

    /** Whether {@code other} collides with it as with a block. */
    public boolean canBeCollidedWith(final @Nullable Entity other) {
        return false;
    }

    /** Reads what the entity's kind saves. */
    protected abstract void readAdditionalSaveData(ValueInput input);

    /** Writes what the entity's kind saves. */
    protected abstract void addAdditionalSaveData(ValueOutput output);
    // Its values kept in step with clients, as its kind defines them.
    private final net.minecraft.network.syncher.SynchedEntityData entityData;
    private net.minecraft.network.chat.@Nullable Component customName;
    private boolean noGravity;
    private boolean onGround;

    /** Defines the values its kind keeps in step with clients. */
    protected abstract void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder);

    public net.minecraft.network.syncher.SynchedEntityData getEntityData() {
        return this.entityData;
    }

    public net.minecraft.network.chat.@Nullable Component getCustomName() {
        return this.customName;
    }

    public void setCustomName(final net.minecraft.network.chat.@Nullable Component name) {
        this.customName = name;
    }

    public boolean isNoGravity() {
        return this.noGravity;
    }

    public void setNoGravity(final boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** Whether it stood on something after its last move; nothing is under anything here. */
    public boolean onGround() {
        return this.onGround;
    }

    public void setDeltaMovement(final double x, final double y, final double z) {
        this.setDeltaMovement(new Vec3(x, y, z));
    }

    /** Moves it by {@code movement}; no block stops it here. */
    public void move(final MoverType type, final Vec3 movement) {
        this.setPos(this.getX() + movement.x, this.getY() + movement.y, this.getZ() + movement.z);
    }

    /** Applies the effects of the blocks its box is in, as each block's {@code entityInside} says. */
    public void applyEffectsFromBlocks() {
        final AABB box = this.getBoundingBox().deflate(1.0E-7);
        for (final BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                                                         BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            this.level.getBlockState(pos).entityInside(this.level, pos, this);
        }
    }

    /** Puts it at the place, facing as given. */
    public void snapTo(final double x, final double y, final double z, final float yRot, final float xRot) {
        this.setPos(x, y, z);
        this.setYRot(yRot);
        this.setXRot(xRot);
    }

    /** A player used it with the hand, at {@code location} on it; passes by default. */
    public net.minecraft.world.InteractionResult interact(final net.minecraft.world.entity.player.Player player,
                                                         final net.minecraft.world.InteractionHand hand, final Vec3 location) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Hurts it; whether it was hurt. */
    public abstract boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount);

    /** Whether players can aim at it to use or hit it. */
    public boolean isPickable() {
        return false;
    }

    /** How high a block it walks up without jumping. */
    public float maxUpStep() {
        return 0.0F;
    }

    /** Runs once its world has taken it in. */
    public void onAddedToLevel() {
    }

    /** Runs once its world has let it go, whatever the reason. */
    public void onRemovedFromLevel() {
    }

    /** Why it was taken out of its world; null while in it. Here a removed entity was discarded. */
    public @Nullable RemovalReason getRemovalReason() {
        return this.isRemoved() ? RemovalReason.DISCARDED : null;
    }

    /** Why an entity leaves its world, and whether it is gone for good. */
    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(final boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return this.destroy;
        }
    }

    // Ids, riders, parts and the rest the puddle jumper, its drones and seats use.
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private int id = ENTITY_COUNTER.incrementAndGet();
    /** Whether blocks don't stop it; nothing stops anything here. */
    protected boolean noPhysics;
    private final List<Entity> passengers = new ArrayList<>();
    private @Nullable Entity vehicle;
    private boolean invulnerable;

    /** Its number in its world, shared with clients. */
    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setPos(final Vec3 position) {
        this.setPos(position.x, position.y, position.z);
    }

    public final void setBoundingBox(final AABB box) {
        this.bb = box;
    }

    /** The box beyond which it can't be seen. */
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox();
    }

    /** Runs when one of its values kept in step with clients changes; nothing by default. */
    public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
    }

    /** Those riding it, in the order they got on. */
    public List<Entity> getPassengers() {
        return List.copyOf(this.passengers);
    }

    public boolean hasPassenger(final Entity entity) {
        return this.passengers.contains(entity);
    }

    /** Gets off what it rides and on the vehicle if it takes this rider; both keep it. */
    public boolean startRiding(final Entity vehicle) {
        if (vehicle == this || vehicle.passengers.contains(this) || !vehicle.canAddPassenger(this)) {
            return false;
        }
        this.stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    /** Whether it takes the rider: one at most by default. */
    protected boolean canAddPassenger(final Entity passenger) {
        return this.passengers.isEmpty();
    }

    protected void addPassenger(final Entity passenger) {
        this.passengers.add(passenger);
    }

    protected void removePassenger(final Entity passenger) {
        this.passengers.remove(passenger);
    }

    /** Lets every rider off. */
    public void ejectPassengers() {
        for (final Entity passenger : List.copyOf(this.passengers)) {
            passenger.stopRiding();
        }
    }

    /** The rider who steers it; none by default. */
    public @Nullable LivingEntity getControllingPassenger() {
        return null;
    }

    /** Puts the rider where it rides. */
    public final void positionRider(final Entity passenger) {
        this.positionRider(passenger, Entity::setPos);
    }

    /** Puts the rider on top of it by default. */
    protected void positionRider(final Entity passenger, final MoveFunction move) {
        final Vec3 attached = passenger.getVehicleAttachmentPoint(this);
        move.accept(passenger, this.getX() - attached.x, this.getY() + this.getBbHeight() - attached.y, this.getZ() - attached.z);
    }

    /** How far above its feet it sits on a vehicle; its feet here. */
    public Vec3 getVehicleAttachmentPoint(final Entity vehicle) {
        return Vec3.ZERO;
    }

    /** Where a rider getting off stands: on top of it by default. */
    public Vec3 getDismountLocationForPassenger(final LivingEntity passenger) {
        return new Vec3(this.getX(), this.getBoundingBox().maxY, this.getZ());
    }

    /** Moves an entity to a place. */
    @FunctionalInterface
    public interface MoveFunction {

        void accept(Entity entity, double x, double y, double z);
    }

    public boolean isInvulnerable() {
        return this.invulnerable;
    }

    public void setInvulnerable(final boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isSpectator() {
        return false;
    }

    /** The way it looks, from its facing. */
    public Vec3 getLookAngle() {
        final double pitch = Math.toRadians(this.getXRot());
        final double yaw = Math.toRadians(-this.getYRot());
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public double distanceToSqr(final Entity other) {
        final Vec3 between = other.position().subtract(this.position());
        return between.dot(between);
    }

    public DamageSources damageSources() {
        return this.level().damageSources();
    }

    /** Whether its chunk saves it. */
    public boolean shouldBeSaved() {
        // Minecraft's also returns false for a passenger, but here only removal counts.
        return !this.isRemoved();
    }

    /** Whether it is made of parts, each an entity of its own ([#getParts]); NeoForge's. */
    public boolean isMultipartEntity() {
        return false;
    }

    /** Its parts; null for an entity of one piece. */
    public PartEntity<?> @Nullable [] getParts() {
        return null;
    }

    /** The fluid at its eyes as of its last base tick. */
    private @Nullable FluidState fluidOnEyes;

    /** Puts it at the place, facing as given. */
    public void snapTo(final Vec3 position, final float yRot, final float xRot) {
        this.snapTo(position.x, position.y, position.z, yRot, xRot);
    }

    /** The part of its tick every entity runs: here it only notes the fluid at its eyes. */
    public void baseTick() {
        // Minecraft's looks slightly below the eyes and checks the fluid's surface height, but
        // here any fluid in the eye block counts.
        this.fluidOnEyes = this.level.getFluidState(BlockPos.containing(this.getEyePosition()));
    }

    /** Whether its eyes were in a fluid of the tag at its last base tick. */
    public boolean isEyeInFluid(final TagKey<Fluid> tag) {
        return this.fluidOnEyes != null && this.fluidOnEyes.is(tag);
    }

    /** Gets off what it rides. */
    public void stopRiding() {
        final Entity vehicle = this.vehicle;
        if (vehicle != null) {
            this.vehicle = null;
            vehicle.removePassenger(this);
        }
    }

    /** Turns it so the anchor faces the target. */
    public void lookAt(final EntityAnchorArgument.Anchor anchor, final Vec3 target) {
        final Vec3 from = anchor.apply(this);
        final double dx = target.x - from.x;
        final double dy = target.y - from.y;
        final double dz = target.z - from.z;
        this.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        // Unlike Minecraft's, the yaw isn't wrapped, so aiming at dx -1, dz -1 gives -225 rather
        // than 135.
        this.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
    }

    /** Puts it at the place, keeping its facing. */
    public void snapTo(final Vec3 position) {
        this.snapTo(position.x, position.y, position.z, this.getYRot(), this.getXRot());
    }
}
