package com.valsalor.sgcraft.mod.entity;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.DialingComputerBlockEntity;
import com.valsalor.sgcraft.mod.computer.ComputerCarrier;
import com.valsalor.sgcraft.mod.computer.ComputerPayloads;
import com.valsalor.sgcraft.mod.computer.DialingComputers;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;

import org.jspecify.annotations.Nullable;

/// A puddle jumper: a small ship with seats for eight ([JumperSeat]), flown from its helm and fed by its own
/// generator ([JumperPower]). Its hull ([JumperHull]) is solid where built, so others walk its floor and up its
/// lowered cargo hatch, and it keeps water out of the cabin while the hatch is shut; it stops with its nose or tail
/// against blocks, and a crash costs its shield energy or hurts its hull. The pilot, or whoever sits in the dialer
/// seat, works the dialing computer aboard; the co-pilot in the dialer seat, or the pilot alone, works the drones.
/// Riders are sheltered from blows from outside ([JumperShelter]), and hidden from mobs while it is cloaked.
public class PuddleJumperEntity extends Entity implements ComputerCarrier {

    /// The drive's top speed, in blocks a tick, doubled with the drive pods out; how fast it gets there; how much
    /// of its speed an idle jumper keeps each tick; how fast it turns, in degrees a tick, and climbs.
    private static final double SPEED = 0.6;
    /**
     * SPEED of 0.6 blocks a tick is 12 blocks a second, and 24 with the pods out.
     */
    private static final double THRUST = 0.1;
    private static final double DRIFT = 0.98;
    private static final float TURN = 4.0F;
    private static final double CLIMB = 0.3;
    /// Ticks the drone bays take to open or close.
    private static final float BAY_TICKS = 20.0F;
    /// A move of more blocks than this in a tick is a jump, as through a gate, not flight.
    private static final double JUMP = 4.0;
    /// Ticks after a crash before another counts.
    private static final int CRASH_PAUSE = 10;
    private static final Component DRIVE_OFF = Component.literal("The jumper's drive is off");

    private static final EntityDataAccessor<Boolean> POWERED = data(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> SHIELD = data(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> CLOAK = data(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> HATCH = data(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ARMED = data(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> LIGHTS = data(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> PODS = data(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FRIENDLY_FIRE = data(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DAMAGE = data(EntityDataSerializers.FLOAT);
    /// The generator's energy as a share of its capacity.
    private static final EntityDataAccessor<Float> CHARGE = data(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DRONES = data(EntityDataSerializers.INT);
    /// Who sits where, as [JumperSeats#write] puts it.
    private static final EntityDataAccessor<String> SEATS = data(EntityDataSerializers.STRING);

    /**
     * Sized for the most boxes any hatch state gives; unused parts are placed with null.
     */
    private final JumperHullPart[] parts = new JumperHullPart[JumperHull.MOST_BOXES];
    private final JumperSeats seats = new JumperSeats();
    private JumperPower power = new JumperPower(JumperSettings.current().generatorCapacity());
    /// Riders the cloak made invulnerable, to be made vulnerable again when it goes off or they leave.
    private final Set<UUID> hidden = new HashSet<>();
    private @Nullable DialingComputerBlockEntity dialer;
    private float bays;
    private float baysBefore;
    /// The pilot's climb, from -1 (down) to 1 (up), as their keys set it.
    private int climb;
    private Vec3 lastPos = Vec3.ZERO;
    private Vec3 lastMoved = Vec3.ZERO;
    private boolean placed;
    private int crashPause;
    private int droneTicks;

    public PuddleJumperEntity(final EntityType<? extends PuddleJumperEntity> type, final Level level) {
        super(type, level);
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i] = new JumperHullPart(this);
        }
        // These override the zero defaults of defineSynchedData, so a new jumper starts full of
        // drones and fully charged. A loaded jumper then takes its saved values instead.
        this.getEntityData().set(DRONES, JumperSettings.current().drones());
        this.getEntityData().set(CHARGE, 1.0F);
    }

    /// The buttons of the jumper's controls, as riders press them.
    public enum Button {
        /// The drive, on or off; the pilot's.
        POWER,
        /// The headlights; the pilot's.
        HEADLIGHTS,
        /// The drive pods, out for twice the speed; the pilot's.
        PODS,
        /// The cargo door; anyone's aboard.
        DOOR,
        /// The shield; up front.
        SHIELD,
        /// The cloak; up front.
        CLOAK,
        /// The drones, armed or not; the weapons operator's.
        WEAPONS,
        /// Whether drones strike anything living or hostiles only; the weapons operator's.
        FRIENDLY_FIRE
    }

    private static <T> EntityDataAccessor<T> data(final EntityDataSerializer<T> serializer) {
        return SynchedEntityData.defineId(PuddleJumperEntity.class, serializer);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(POWERED, false);
        builder.define(SHIELD, false);
        builder.define(CLOAK, false);
        builder.define(HATCH, false);
        builder.define(ARMED, false);
        builder.define(LIGHTS, false);
        builder.define(PODS, false);
        builder.define(FRIENDLY_FIRE, false);
        builder.define(DAMAGE, 0.0F);
        builder.define(CHARGE, 0.0F);
        builder.define(DRONES, 0);
        builder.define(SEATS, "");
    }

    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only the server assigns seats; clients learn the layout solely from SEATS.
        if (SEATS.equals(key) && this.level().isClientSide()) {
            this.seats.replace(JumperSeats.read(this.getEntityData().get(SEATS)));
        }
    }

    // ---- state ----

    public boolean powered() {
        return this.getEntityData().get(POWERED);
    }

    /// Switches the drive on or off; off, the shield and the cloak drop, the drones disarm and the pods come in.
    public void setPowered(final boolean powered) {
        this.power.setPowered(powered);
        if (!powered) {
            this.getEntityData().set(ARMED, false);
            this.getEntityData().set(PODS, false);
        }
        this.dialer().setOn(powered);
        this.synced();
    }

    /// The generator's energy; on a client, as near as the share it was told.
    public double generatorEnergy() {
        // For example, a share of 0.25 with a capacity of 2000 reads as 500. The client only ever
        // sees the share, so this is as exact as a float.
        return this.level().isClientSide() ? this.getEntityData().get(CHARGE) * JumperSettings.current().generatorCapacity()
                : this.power.energy();
    }

    public void setGeneratorEnergy(final double energy) {
        this.power.setEnergy(energy, JumperSettings.current());
        this.synced();
    }

    public boolean shieldUp() {
        return this.getEntityData().get(SHIELD);
    }

    /// Raises or lowers the shield, dropping the cloak; returns why it won't rise, or null.
    public @Nullable Component setShield(final boolean up) {
        final Component refusal = this.power.setShield(up);
        this.synced();
        return refusal;
    }

    public boolean cloaked() {
        return this.getEntityData().get(CLOAK);
    }

    /// Puts the cloak on or off, lowering the shield; returns why it won't come on, or null.
    public @Nullable Component setCloak(final boolean on) {
        final Component refusal = this.power.setCloak(on);
        this.synced();
        return refusal;
    }

    /// The ticks a knocked down shield stays down.
    public long shieldDownTicks() {
        return this.power.knockdown();
    }

    /// Ends a knocked down shield's wait at once.
    public void clearKnockdown() {
        this.power.clearKnockdown();
    }

    /// The damage the hull has taken.
    public float getDamage() {
        return this.getEntityData().get(DAMAGE);
    }

    public boolean hatchOpen() {
        return this.getEntityData().get(HATCH);
    }

    /// Lowers the cargo hatch, or raises it.
    public void toggleHatch(final ServerPlayer player) {
        // The boxes depend on the hatch, so parts move at once rather than on the next tick.
        this.getEntityData().set(HATCH, !this.hatchOpen());
        this.placeParts();
    }

    public boolean armed() {
        return this.getEntityData().get(ARMED);
    }

    public boolean headlights() {
        return this.getEntityData().get(LIGHTS);
    }

    /// Whether the drive pods are out, for twice the speed.
    public boolean podsOut() {
        return this.getEntityData().get(PODS);
    }

    /// Whether drones strike anything living, not hostiles alone.
    public boolean friendlyFire() {
        return this.getEntityData().get(FRIENDLY_FIRE);
    }

    /// How many drones the bays hold.
    public int drones() {
        return this.getEntityData().get(DRONES);
    }

    /// How far the drone bays are out, from 0 to 1, between the last tick and this one.
    public float bays(final float partialTick) {
        return Mth.lerp(partialTick, this.baysBefore, this.bays);
    }

    /// Sets the pilot's climb, from their keys on their client: up, down or neither.
    public void setClimb(final int climb) {
        this.climb = Mth.clamp(climb, -1, 1);
    }

    // ---- seats ----

    /// The rider's seat; null for one not aboard.
    public @Nullable JumperSeat seatOf(final Entity rider) {
        // The passenger check comes first because seats may still list riders who left, until
        // serverTick forgets them.
        return this.hasPassenger(rider) ? this.seats.of(rider.getUUID()) : null;
    }

    /// Who sits in the seat.
    public @Nullable Player riderAt(final JumperSeat seat) {
        return this.seats.holder(seat, this.aboard()).flatMap(id -> this.getPassengers().stream()
                .filter(rider -> rider.getUUID().equals(id)).findFirst())
                .map(rider -> rider instanceof final Player player ? player : null).orElse(null);
    }

    /// The pilot, at the helm, flies the jumper.
    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        return this.riderAt(JumperSeat.HELM);
    }

    /// The one who works the drones: the co-pilot in the dialer seat, else the pilot.
    public @Nullable Player weaponsOperator() {
        final Player copilot = this.riderAt(JumperSeat.DIALER);
        return copilot != null ? copilot : this.riderAt(JumperSeat.HELM);
    }

    @Override
    protected boolean canAddPassenger(final Entity passenger) {
        // At most one rider per seat, and riders must be players.
        return passenger instanceof Player && this.getPassengers().size() < JumperSeat.values().length;
    }

    @Override
    protected void addPassenger(final Entity passenger) {
        super.addPassenger(passenger);
        // Seats are assigned on the server alone and reach clients through synced.
        if (!this.level().isClientSide()) {
            this.seats.board(passenger.getUUID(), this.aboard());
            this.synced();
        }
    }

    @Override
    protected void removePassenger(final Entity passenger) {
        super.removePassenger(passenger);
        // Vulnerability comes back only for riders the cloak itself hid. Otherwise a rider could
        // leave the cloaked jumper invulnerable for good.
        if (this.hidden.remove(passenger.getUUID())) {
            passenger.setInvulnerable(false);
        }
    }

    @Override
    protected void positionRider(final Entity passenger, final MoveFunction move) {
        final JumperSeat seat = this.seats.of(passenger.getUUID());
        // Before the client has read SEATS, a new rider has no seat yet and is placed the default
        // way.
        if (seat == null || !this.hasPassenger(passenger)) {
            super.positionRider(passenger, move);
            return;
        }
        // The seat's local offset is turned by the yaw. The rider's attachment point is subtracted
        // so that the point itself lands on the seat.
        final Vec3 at = this.position().add(JumperHull.toWorld(seat.offset(), this.getYRot() * Mth.DEG_TO_RAD));
        final Vec3 attached = passenger.getVehicleAttachmentPoint(this);
        move.accept(passenger, at.x - attached.x, at.y - attached.y, at.z - attached.z);
    }

    /// Standing up, a rider stands in the aisle beside their seat.
    @Override
    public Vec3 getDismountLocationForPassenger(final LivingEntity passenger) {
        final JumperSeat seat = this.seats.of(passenger.getUUID());
        if (seat == null) {
            return super.getDismountLocationForPassenger(passenger);
        }
        // The aisle runs down the middle, at x 0 and floor height, level with the seat along the
        // length.
        final Vec3 aisle = new Vec3(0.0, JumperHull.FLOOR, seat.offset().z);
        return this.position().add(JumperHull.toWorld(aisle, this.getYRot() * Mth.DEG_TO_RAD));
    }

    /// Used from outside, the jumper lowers or raises its cargo door; from the cabin, it seats the player; by a
    /// rider, it moves them to the free seat they look at. Naquadah fuels the generator.
    @Override
    public InteractionResult interact(final Player player, final InteractionHand hand, final Vec3 location) {
        // On the client the use is only claimed; everything it does is decided on the server.
        if (!(player instanceof final ServerPlayer user)) {
            return InteractionResult.SUCCESS;
        }
        final ItemStack held = player.getItemInHand(hand);
        // If the generator takes no energy, the stack is kept and the use goes on to seats or the
        // hatch.
        if (held.is(SGItems.NAQUADAH) && this.fuel(held, user)) {
            return InteractionResult.SUCCESS;
        }
        if (this.hasPassenger(user)) {
            final Optional<JumperSeat> looked = JumperSeats.lookedAt(this.position(), this.getYRot(), user.getEyePosition(),
                                                                     user.getLookAngle(), this.seatOf(user));
            // PASS when no free seat is looked at, or the move is refused.
            if (looked.isEmpty() || !this.seats.move(user.getUUID(), looked.get(), this.aboard())) {
                return InteractionResult.PASS;
            }
            this.synced();
            this.positionRider(user);
            return InteractionResult.SUCCESS;
        }
        // From outside the cabin a use works the hatch; from inside the cabin it boards.
        if (!this.inside(user.position())) {
            this.toggleHatch(user);
            return InteractionResult.SUCCESS;
        }
        return user.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /// Burns one naquadah from the stack into the generator, if it takes any.
    private boolean fuel(final ItemStack naquadah, final ServerPlayer player) {
        // Without a running server, the default config gives the energy per naquadah.
        final double energy = SGServer.current().map(SGServer::config).orElse(SGConfig.DEFAULTS).energyPerNaquadah();
        if (this.power.fill(energy, JumperSettings.current()) <= 0.0) {
            return false;
        }
        if (!player.isCreative()) {
            naquadah.shrink(1);
        }
        this.synced();
        return true;
    }

    // ---- controls ----

    /// A rider presses a button: the drive, lights and pods are the pilot's; the shield and cloak the front seats';
    /// the weapons the weapons operator's; the door anyone's aboard.
    public void press(final ServerPlayer player, final Button button) {
        final JumperSeat seat = this.seatOf(player);
        if (seat == null) {
            return;
        }
        final boolean pilot = seat == JumperSeat.HELM;
        final boolean front = pilot || seat == JumperSeat.DIALER;
        // The operator is found by identity, so the pilot counts only while the dialer seat is
        // empty.
        final boolean operator = player == this.weaponsOperator();
        final Component refusal = switch (button) {
            case POWER -> pilot ? this.toggled(() -> this.setPowered(!this.powered())) : notYours("the pilot's");
            case HEADLIGHTS -> pilot ? this.flipped(LIGHTS) : notYours("the pilot's");
            // The pods can always be taken in, but they come out only with the drive on. WEAPONS
            // works the same way.
            case PODS -> !pilot ? notYours("the pilot's")
                    : this.powered() || this.getEntityData().get(PODS) ? this.flipped(PODS) : DRIVE_OFF;
            // Any seated rider works the door, since riders with no seat already left above.
            case DOOR -> this.toggled(() -> this.toggleHatch(player));
            case SHIELD -> front ? this.setShield(!this.shieldUp()) : notYours("for the front seats");
            case CLOAK -> front ? this.setCloak(!this.cloaked()) : notYours("for the front seats");
            case WEAPONS -> !operator ? notYours("the weapons operator's")
                    : this.powered() || this.armed() ? this.flipped(ARMED) : DRIVE_OFF;
            case FRIENDLY_FIRE -> operator ? this.flipped(FRIENDLY_FIRE) : notYours("the weapons operator's");
        };
        if (refusal != null) {
            player.sendSystemMessage(refusal);
        }
    }

    private @Nullable Component toggled(final Runnable toggle) {
        toggle.run();
        return null;
    }

    /// Switches a flag kept in step with clients.
    private @Nullable Component flipped(final EntityDataAccessor<Boolean> flag) {
        this.getEntityData().set(flag, !this.getEntityData().get(flag));
        return null;
    }

    private static Component notYours(final String whose) {
        return Component.literal("That control is " + whose);
    }

    /// Fires a drone out of the nose, after the entity with id `target` (-1 for none): only the weapons operator
    /// fires, with the drones armed and the bays all the way out. Creative players fire without spending drones.
    public void launchDrone(final ServerPlayer player, final int target) {
        // Firing needs every condition: bays < 1 means the bays are not yet fully out.
        if (!(this.level() instanceof final ServerLevel level) || player != this.weaponsOperator() || !this.armed()
                || this.bays < 1.0F || !this.powered()) {
            return;
        }
        final boolean free = player.isCreative();
        if (!free && this.drones() <= 0) {
            player.sendSystemMessage(Component.literal("The drone bays are empty"));
            return;
        }
        final double angle = this.getYRot() * Mth.DEG_TO_RAD;
        // The drone starts a block up and half a block past the nose, clear of the hull, heading
        // straight along the yaw.
        final Vec3 nose = this.position().add(JumperHull.toWorld(new Vec3(0.0, 1.0, JumperHull.HALF_LENGTH + 0.5), angle));
        DroneEntity.launch(level, nose, JumperHull.toWorld(new Vec3(0.0, 0.0, 1.0), angle), this, player,
                           target < 0 ? null : level.getEntity(target), this.getEntityData().get(FRIENDLY_FIRE),
                           JumperSettings.current().droneDamage());
        if (!free) {
            this.getEntityData().set(DRONES, this.drones() - 1);
        }
    }

    // ---- the computer aboard ----

    /// The dialing computer aboard: it needs no power of its own and runs while the drive is on.
    public DialingComputerBlockEntity dialer() {
        // The computer is made on first use at BlockPos.ZERO and never placed in a level. Its on
        // state follows the drive.
        if (this.dialer == null) {
            this.dialer = new DialingComputerBlockEntity(BlockPos.ZERO, SGBlocks.DIALING_COMPUTER.defaultBlockState());
            this.dialer.configure(false, false);
            this.dialer.setOn(this.power.powered());
        }
        return this.dialer;
    }

    /// An action from the computer's screen: the dialer seat's rider works the computer, or the pilot while that
    /// seat is empty, with the drive on. A dial links the computer to the gate nearest the jumper first.
    @Override
    public void dialerAction(final ServerPlayer player, final ComputerPayloads.Action action) {
        final JumperSeat seat = this.seatOf(player);
        // The dialer seat's rider may act, or the pilot while the dialer seat is empty.
        if (seat != JumperSeat.DIALER && (seat != JumperSeat.HELM || this.riderAt(JumperSeat.DIALER) != null)) {
            player.sendSystemMessage(Component.literal("The computer is worked from the dialer seat"));
            return;
        }
        if (!this.powered()) {
            player.sendSystemMessage(DRIVE_OFF);
            return;
        }
        if (action.kind() == ComputerPayloads.Action.Kind.DIAL && this.level() instanceof final ServerLevel level) {
            // The jumper moves, so each dial relinks to the gate nearest where it is now.
            this.dialer().link(level, this.blockPosition());
        }
        DialingComputers.act(player, this.dialer(), action);
    }

    // ---- the hull ----

    /// The hull's boxes in the world.
    public List<VoxelShape> hull() {
        return JumperHull.boxes(this.position(), this.getYRot(), this.hatchOpen()).stream().map(Shapes::create).toList();
    }

    /// Whether the point in the world is in the cabin or the cockpit.
    public boolean inside(final Vec3 point) {
        return JumperHull.inside(JumperHull.toLocal(point.subtract(this.position()), this.getYRot()));
    }

    /// Whether the jumper, turned to `yaw` degrees where it is, would meet no block.
    public boolean fits(final float yaw) {
        return this.fitsAt(this.position(), yaw);
    }

    private boolean fitsAt(final Vec3 at, final float yaw) {
        // The boxes shrink by 1e-7 so that a hull resting exactly against a block still fits.
        return JumperHull.boxes(at, yaw, this.hatchOpen()).stream()
                .allMatch(box -> this.level().noBlockCollision(this, box.deflate(1e-7)));
    }

    /// Moves the jumper as far as its hull meets no block, upward or downward first, then along the longer way
    /// across; what a block stops, it stops moving.
    @Override
    public void move(final MoverType type, final Vec3 movement) {
        // With noPhysics, the move goes through blocks unclipped.
        if (this.noPhysics) {
            this.setPos(this.position().add(movement));
            return;
        }
        List<AABB> boxes = JumperHull.boxes(this.position(), this.getYRot(), this.hatchOpen());
        // The move runs on one axis at a time: vertical first, then the larger horizontal one,
        // then the other. Each step starts from the boxes as the step before left them. With (0.3,
        // -0.1, 0.5), y goes first, then z, then x.
        final double y = this.clip(Direction.Axis.Y, boxes, movement.y);
        boxes = moved(boxes, 0.0, y, 0.0);
        final boolean xFirst = Math.abs(movement.x) >= Math.abs(movement.z);
        final double first = this.clip(xFirst ? Direction.Axis.X : Direction.Axis.Z, boxes, xFirst ? movement.x : movement.z);
        boxes = xFirst ? moved(boxes, first, 0.0, 0.0) : moved(boxes, 0.0, 0.0, first);
        final double second = this.clip(xFirst ? Direction.Axis.Z : Direction.Axis.X, boxes, xFirst ? movement.z : movement.x);
        final Vec3 allowed = xFirst ? new Vec3(first, y, second) : new Vec3(second, y, first);
        this.setPos(this.position().add(allowed));
        final Vec3 motion = this.getDeltaMovement();
        // The velocity is zeroed only on axes the clip shortened. clip returns the distance
        // untouched when nothing is hit, so the exact comparison holds.
        this.setDeltaMovement(allowed.x == movement.x ? motion.x : 0.0, allowed.y == movement.y ? motion.y : 0.0,
                              allowed.z == movement.z ? motion.z : 0.0);
    }

    /// How far along the axis the boxes go, up to `distance`, before one meets a block.
    private double clip(final Direction.Axis axis, final List<AABB> boxes, final double distance) {
        double allowed = distance;
        for (final AABB box : boxes) {
            // Once a box has cut the distance to almost nothing, the remaining boxes are not
            // checked.
            if (Math.abs(allowed) < 1e-7) {
                return 0.0;
            }
            final AABB swept = box.expandTowards(axis == Direction.Axis.X ? allowed : 0.0,
                                                 axis == Direction.Axis.Y ? allowed : 0.0,
                                                 axis == Direction.Axis.Z ? allowed : 0.0);
            // Each box can only shorten the allowed distance, so the result is the least any box
            // allows.
            allowed = Shapes.collide(axis, box, this.level().getBlockCollisions(this, swept), allowed);
        }
        return allowed;
    }

    private static List<AABB> moved(final List<AABB> boxes, final double x, final double y, final double z) {
        final List<AABB> moved = new ArrayList<>(boxes.size());
        for (final AABB box : boxes) {
            moved.add(box.move(x, y, z));
        }
        return moved;
    }

    /// The parts of its hull, placed each tick.
    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    /// Parts take the ids following the jumper's, so client and server agree on them.
    @Override
    public void setId(final int id) {
        super.setId(id);
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].setId(id + i + 1);
        }
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box widens on both horizontal axes by half the length minus half the width.
        // A half length of 3 and a half width of 1.5 add 1.5 on each side.
        final double beyond = JumperHull.HALF_LENGTH - JumperHull.HALF_WIDTH;
        return this.getBoundingBox().inflate(beyond, 0.0, beyond);
    }

    /// Its hull parts go where it goes.
    @Override
    public void setPos(final double x, final double y, final double z) {
        super.setPos(x, y, z);
        // The game places an entity while making it, before its parts are made.
        if (this.parts != null) {
            this.placeParts();
        }
    }

    private void placeParts() {
        final List<AABB> boxes = JumperHull.boxes(this.position(), this.getYRot(), this.hatchOpen());
        for (int i = 0; i < this.parts.length; i++) {
            // Parts beyond the current box count get null.
            this.parts[i].place(i < boxes.size() ? boxes.get(i) : null);
        }
    }

    // ---- damage ----

    /// A blow at the jumper: its own riders' don't count; the shield stops what the generator pays for, the hull
    /// takes the rest, and the jumper breaks once its hull has taken [JumperSettings#hull].
    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        final Entity attacker = source.getEntity();
        // Blows at a removed jumper, or from its own riders, do nothing.
        if (this.isRemoved() || attacker != null && this.hasPassenger(attacker)) {
            return false;
        }
        final JumperSettings settings = JumperSettings.current();
        // absorb returns what the shield did not stop; only that reaches the hull.
        final float through = this.power.absorb(amount, settings);
        if (through > 0.0F) {
            this.getEntityData().set(DAMAGE, this.getDamage() + through);
            if (this.getDamage() >= settings.hull()) {
                // Riders are put off first, so they stay in the world when the jumper is
                // discarded. ExplosionInteraction.NONE breaks no blocks.
                this.ejectPassengers();
                level.explode(this, this.getX(), this.getY() + 1.0, this.getZ(), 2.0F, false, Level.ExplosionInteraction.NONE);
                this.discard();
            }
        }
        // Energy may have changed even when nothing came through, so clients are updated either
        // way.
        this.synced();
        return true;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        // baysBefore keeps the last value for bays(partialTick). At BAY_TICKS 20, each tick moves
        // 0.05.
        this.baysBefore = this.bays;
        this.bays = this.armed() ? Math.min(1.0F, this.bays + 1.0F / BAY_TICKS) : Math.max(0.0F, this.bays - 1.0F / BAY_TICKS);
        // Only the side that drives it moves it here; the other sides follow sync.
        if (this.driven()) {
            this.drive();
            this.move(MoverType.SELF, this.getDeltaMovement());
        }
        // Parts are placed every tick on every side, since the yaw may have changed without a
        // move.
        this.placeParts();
        if (this.level() instanceof final ServerLevel level) {
            this.serverTick(level);
        }
    }

    /// Whether this side moves the jumper: the pilot's client, or the server when no player flies it.
    private boolean driven() {
        final LivingEntity pilot = this.getControllingPassenger();
        // A Player pilot's own client moves the jumper, and other clients only receive its
        // position. The server moves it only when the helm holds no player.
        return pilot instanceof final Player player ? player.isLocalPlayer() : !this.level().isClientSide();
    }

    /// The drive: with the drive on, the pilot's keys turn it, push it along its heading and climb or sink; else it
    /// drifts, slowing.
    private void drive() {
        final LivingEntity pilot = this.getControllingPassenger();
        if (pilot == null || !this.powered()) {
            // With no pilot or the drive off, it keeps DRIFT of its speed each tick. At 0.98 that
            // halves in about 35 ticks.
            this.setDeltaMovement(this.getDeltaMovement().scale(DRIFT));
            return;
        }
        // xxa turns it by up to TURN degrees a tick. The turn happens only if the hull fits at the
        // new yaw, so it can't swing into a wall. Riders turn by the same amount, so their view
        // follows.
        final float yaw = this.getYRot() - pilot.xxa * TURN;
        if (pilot.xxa != 0.0F && this.fits(yaw)) {
            final float turned = yaw - this.getYRot();
            this.setYRot(yaw);
            this.getPassengers().forEach(rider -> rider.setYRot(rider.getYRot() + turned));
        }
        final double top = this.getEntityData().get(PODS) ? 2.0 * SPEED : SPEED;
        final Vec3 wanted = JumperHull.toWorld(new Vec3(0.0, this.climb * CLIMB, pilot.zza * top),
                                               this.getYRot() * Mth.DEG_TO_RAD);
        final Vec3 motion = this.getDeltaMovement();
        // The velocity closes a THRUST share of its gap to the wanted velocity each tick. From
        // rest toward 0.6, the first tick reaches 0.06, and about 22 ticks reach 90%.
        this.setDeltaMovement(motion.add(wanted.subtract(motion).scale(THRUST)));
    }

    private void serverTick(final ServerLevel level) {
        final JumperSettings settings = JumperSettings.current();
        // Seat entries for riders no longer aboard are dropped.
        this.seats.forget(this.aboard());
        this.power.tick(settings);
        // Drones rebuild only while powered, disarmed and below the settings' count, and the
        // counter runs only while all of these hold. It resets even when the generator can't pay,
        // so a failed refill waits a whole new period.
        if (this.powered() && !this.armed() && this.drones() < settings.drones() && ++this.droneTicks >= settings.droneTicks()) {
            this.droneTicks = 0;
            if (this.power.spend(settings.droneCost())) {
                this.getEntityData().set(DRONES, this.drones() + 1);
            }
        }
        // On the first server tick after spawning or loading, lastPos holds nothing real. Moved is
        // then zero, so that tick neither crashes nor seats anyone.
        final Vec3 moved = this.placed ? this.position().subtract(this.lastPos) : Vec3.ZERO;
        this.crash(level, settings, moved);
        // Standers are only seated on ticks when it actually moved.
        if (moved.lengthSqr() > 1e-8) {
            this.seatStanders(level);
        }
        if (!this.hatchOpen()) {
            this.keepWaterOut(level);
        }
        this.lastPos = this.position();
        this.lastMoved = moved;
        this.placed = true;
        this.synced();
    }

    /// A crash: the jumper, having flown faster than [JumperSettings#crashSpeed], lost that much of its speed at
    /// once against a block; what it lost above the crash speed hurts it. Jumps, as through a gate, don't count.
    private void crash(final ServerLevel level, final JumperSettings settings, final Vec3 moved) {
        if (this.crashPause > 0) {
            this.crashPause--;
            return;
        }
        final double speed = this.lastMoved.length();
        // Both the last move and this one must be at most JUMP. A teleport, or the tick just after
        // one, then never reads as a crash.
        if (speed <= settings.crashSpeed() || speed > JUMP || moved.length() > JUMP) {
            return;
        }
        final Vec3 heading = this.lastMoved.scale(1.0 / speed);
        // lost is the last tick's speed minus how far this tick's move went along the last tick's
        // heading. For example, 1.0 along x last tick and 0.2 along x now loses 0.8. The probe 0.1
        // ahead must also meet a block, so a slowdown in open air never counts.
        final double lost = speed - moved.dot(heading);
        if (lost > settings.crashSpeed() && !this.fitsAt(this.position().add(heading.scale(0.1)), this.getYRot())) {
            this.crashPause = CRASH_PAUSE;
            // The crash goes through hurtServer like any blow, so the shield takes it first. It
            // has no attacking entity, so the rider check there never skips it.
            this.hurtServer(level, this.damageSources().flyIntoWall(), settings.crash(speed));
        }
    }

    /// Once it moves, players standing in the cabin, feet and eyes, sit down, so that it carries them.
    private void seatStanders(final ServerLevel level) {
        final AABB around = this.getBoundingBoxForCulling().inflate(1.0);
        // The search box is the culling box plus a block. Both feet and eyes must be inside, so a
        // player at the hatch edge is left standing.
        for (final Player player : level.getEntitiesOfClass(Player.class, around, player -> !player.isPassenger()
                && !player.isSpectator() && this.inside(player.position()) && this.inside(player.getEyePosition()))) {
            player.startRiding(this);
        }
    }

    /// Water in the hull's outline goes, so the cabin stays dry.
    private void keepWaterOut(final ServerLevel level) {
        final AABB around = this.getBoundingBoxForCulling();
        for (final BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(around.minX, around.minY, around.minZ),
                                                         BlockPos.containing(around.maxX, around.maxY, around.maxZ))) {
            final Vec3 local = JumperHull.toLocal(Vec3.atCenterOf(pos).subtract(this.position()), this.getYRot());
            // Only water blocks themselves are cleared, source or flowing. Waterlogged blocks are
            // not LiquidBlocks and are left.
            if (JumperHull.within(local, 0.35) && level.getBlockState(pos).getBlock() instanceof LiquidBlock
                    && level.getFluidState(pos).is(FluidTags.WATER)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /// Brings clients up to date, and the riders' cover from mobs with the cloak.
    private void synced() {
        this.getEntityData().set(POWERED, this.power.powered());
        this.getEntityData().set(SHIELD, this.power.shieldUp());
        this.getEntityData().set(CLOAK, this.power.cloaked());
        // The share is energy over capacity, so 500 of 2000 sends 0.25.
        this.getEntityData().set(CHARGE, (float) (this.power.energy() / JumperSettings.current().generatorCapacity()));
        this.getEntityData().set(SEATS, this.seats.write());
        for (final Entity rider : this.getPassengers()) {
            // Only riders who were not already invulnerable are added to hidden. When the cloak
            // drops, riders made invulnerable some other way stay invulnerable.
            if (this.power.cloaked() && !rider.isInvulnerable() && this.hidden.add(rider.getUUID())) {
                rider.setInvulnerable(true);
            } else if (!this.power.cloaked() && this.hidden.remove(rider.getUUID())) {
                rider.setInvulnerable(false);
            }
        }
    }

    private Collection<UUID> aboard() {
        return this.getPassengers().stream().map(Entity::getUUID).toList();
    }

    // ---- saving ----

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        // With no saved power, it starts with a fresh generator at the current capacity.
        this.power = input.read("power", JumperPower.CODEC)
                .orElseGet(() -> new JumperPower(JumperSettings.current().generatorCapacity()));
        this.seats.replace(input.read("seats", JumperSeats.CODEC).orElse(Map.of()));
        this.hidden.clear();
        // Hidden riders are read back so that they are made vulnerable again later.
        this.hidden.addAll(input.read("hidden", UUIDUtil.CODEC.listOf()).orElse(List.of()));
        this.getEntityData().set(HATCH, input.read("hatch", Codec.BOOL).orElse(false));
        this.getEntityData().set(ARMED, input.read("armed", Codec.BOOL).orElse(false));
        this.getEntityData().set(LIGHTS, input.read("lights", Codec.BOOL).orElse(false));
        this.getEntityData().set(PODS, input.read("pods", Codec.BOOL).orElse(false));
        this.getEntityData().set(FRIENDLY_FIRE, input.read("friendly_fire", Codec.BOOL).orElse(false));
        this.getEntityData().set(DAMAGE, input.read("damage", Codec.FLOAT).orElse(0.0F));
        this.getEntityData().set(DRONES, input.read("drones", Codec.INT).orElse(JumperSettings.current().drones()));
        input.child("dialer").ifPresent(computer -> this.dialer().loadWithComponents(computer));
        // Whatever the saved computer held, it runs only if the drive is on.
        this.dialer().setOn(this.power.powered());
        // Pushes the loaded state into synced data for clients.
        this.synced();
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        output.store("power", JumperPower.CODEC, this.power);
        output.store("seats", JumperSeats.CODEC, this.seats.all());
        output.store("hidden", UUIDUtil.CODEC.listOf(), List.copyOf(this.hidden));
        output.store("hatch", Codec.BOOL, this.hatchOpen());
        output.store("armed", Codec.BOOL, this.armed());
        output.store("lights", Codec.BOOL, this.getEntityData().get(LIGHTS));
        output.store("pods", Codec.BOOL, this.getEntityData().get(PODS));
        output.store("friendly_fire", Codec.BOOL, this.getEntityData().get(FRIENDLY_FIRE));
        output.store("damage", Codec.FLOAT, this.getDamage());
        output.store("drones", Codec.INT, this.drones());
        // dialer() makes the computer if needed, so every save holds one.
        this.dialer().saveWithoutMetadata(output.child("dialer"));
    }
}
