package com.valsalor.sgcraft.mod.entity;

import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.valsalor.sgcraft.mod.item.BatteryItem;
import com.valsalor.sgcraft.mod.item.MalpItem;
import com.valsalor.sgcraft.mod.item.MalpTabletItem;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.malp.MalpConfigurator;
import com.valsalor.sgcraft.mod.malp.MalpMenu;
import com.valsalor.sgcraft.mod.malp.MalpOptions;
import com.valsalor.sgcraft.mod.malp.MalpRegistry;
import com.valsalor.sgcraft.mod.malp.MalpSettings;
import com.valsalor.sgcraft.mod.view.RemoteViewSource;
import com.mojang.serialization.Codec;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// A MALP: a little rover with a camera on a mast and a lamp, run off the battery it carries. Players drive it and
/// see through its camera from the console it is paired with, or from tablets paired with it. Driving draws
/// [MalpSettings#driveDrain()] a tick unless its settings say it needs no power; without power it stands still. It
/// belongs to whoever first put it down: only they, or an admin, pack it up, open its battery, rename it or pair
/// tablets with it, while anyone may handle one without an owner. It keeps what it is through gates and when packed
/// up, and the server's [MalpRegistry] follows it. Like a cart it is hurt by cactus, and lava or a blast destroys it.
public class MalpEntity extends VehicleEntity implements RemoteViewSource {

    /// Blocks a tick at full speed.
    static final double SPEED = 0.3;
    /// Degrees a tick at full turn.
    static final float TURN = 6.0F;
    /// How far the camera pans either way, and tilts up or down, in degrees.
    static final float MAX_PAN = 170.0F;
    static final float MAX_TILT = 60.0F;
    /// The camera's height above the ground it stands on.
    static final double CAMERA_HEIGHT = 0.9;
    /**
     * Undriven, horizontal speed halves each tick: 0.3, then 0.15, then 0.075.
     */
    private static final double GRAVITY = 0.04;
    private static final double FRICTION = 0.5;
    /// Ticks between its reports to the registry while it stays in one world.
    private static final int RECORD_TICKS = 20;

    /**
     * Synced so that clients can draw the lamp and aim the mast. The battery, owner, console and
     * options are not synced.
     */
    private static final EntityDataAccessor<Boolean> LAMP = SynchedEntityData.defineId(MalpEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> MAST_YAW = SynchedEntityData.defineId(MalpEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> MAST_PITCH = SynchedEntityData.defineId(MalpEntity.class, EntityDataSerializers.FLOAT);

    private ItemStack battery = ItemStack.EMPTY;
    private @Nullable UUID owner;
    private @Nullable GlobalPos console;
    private MalpOptions options = MalpOptions.DEFAULTS;
    /// The drive asked for this tick.
    private float forward;
    private float turn;
    /**
     * Ticks since the last report. record resets it, so any setter's report restarts the count.
     */
    private int sinceRecord;

    public MalpEntity(final EntityType<? extends MalpEntity> type, final Level level) {
        super(type, level);
    }

    /// The name of a MALP no one named: "MALP-" and the first digits of its id.
    public static String defaultName(final UUID id) {
        // A UUID string starts with eight hex digits, so the first four always exist. An id
        // starting 3f2a… gives MALP-3F2A.
        return "MALP-" + id.toString().substring(0, 4).toUpperCase(Locale.ROOT);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LAMP, false);
        builder.define(MAST_YAW, 0.0F);
        builder.define(MAST_PITCH, 0.0F);
    }

    /// Its name: the one given, else [#defaultName].
    public String displayName() {
        final Component name = this.getCustomName();
        return name == null ? defaultName(this.getUUID()) : name.getString();
    }

    public @Nullable UUID owner() {
        return this.owner;
    }

    /// Gives it to the player, or to no one with null.
    public void setOwner(final @Nullable UUID owner) {
        this.owner = owner;
        // Reported at once, so the registry doesn't wait for the next timed report.
        this.record();
    }

    /// Whether the player may pack it up, open its battery, rename, configure or pair it: its owner, an admin, or
    /// anyone while it has no owner.
    public boolean mayHandle(final Player player) {
        return SGPermissions.mayManage(this.owner, player);
    }

    /// The console it is paired with.
    public @Nullable GlobalPos console() {
        return this.console;
    }

    /// Pairs it with the console at `console`, or unpairs it with null.
    public void setConsole(final @Nullable GlobalPos console) {
        this.console = console;
        this.record();
    }

    public MalpOptions options() {
        return this.options;
    }

    public void setOptions(final MalpOptions options) {
        this.options = options;
        this.record();
    }

    /// Gives it a name, or its [#defaultName] back with null.
    public void rename(final @Nullable Component name) {
        this.setCustomName(name);
        this.record();
    }

    public ItemStack battery() {
        return this.battery;
    }

    /// Puts the battery in, in place of any before; empty for none.
    public void setBattery(final ItemStack battery) {
        // The given stack itself is kept, not a copy, so later changes to it change this battery.
        this.battery = battery;
    }

    /// The gate energy in its battery; 0 with none.
    public double energy() {
        return this.battery.isEmpty() ? 0.0 : BatteryItem.energy(this.battery);
    }

    /// Whether it can drive and show its camera: it has energy, or needs none.
    public boolean powered() {
        // Needing no power counts as powered, even with no battery.
        return !this.options.powerRequired() || this.energy() > 0.0;
    }

    /// Draws up to `amount` from its battery, down to empty; nothing when it needs no power.
    public void drain(final double amount) {
        if (this.options.powerRequired() && !this.battery.isEmpty() && amount > 0.0) {
            BatteryItem.setEnergy(this.battery, this.energy() - amount);
        }
    }

    /// Drives it on its next tick: `forward` and `turn` from -1 (back, left) to 1.
    public void drive(final float forward, final float turn) {
        this.forward = Mth.clamp(forward, -1.0F, 1.0F);
        this.turn = Mth.clamp(turn, -1.0F, 1.0F);
    }

    public boolean lamp() {
        return this.getEntityData().get(LAMP);
    }

    public void setLamp(final boolean lamp) {
        this.getEntityData().set(LAMP, lamp);
    }

    /// How far the camera is panned from straight ahead, in degrees, positive to the right.
    public float mastYaw() {
        return this.getEntityData().get(MAST_YAW);
    }

    /// How far the camera is tilted, in degrees, positive down, as a player's pitch.
    public float mastPitch() {
        return this.getEntityData().get(MAST_PITCH);
    }

    /// Pans and tilts the camera by the degrees given, as far as the mast turns.
    public void turnMast(final float pan, final float tilt) {
        // Clamped after adding: a pan of 20 at 160 leaves the camera at 170.
        this.getEntityData().set(MAST_YAW, Mth.clamp(this.mastYaw() + pan, -MAX_PAN, MAX_PAN));
        this.getEntityData().set(MAST_PITCH, Mth.clamp(this.mastPitch() + tilt, -MAX_TILT, MAX_TILT));
    }

    /// Turns the camera straight ahead.
    public void centerMast() {
        this.getEntityData().set(MAST_YAW, 0.0F);
        this.getEntityData().set(MAST_PITCH, 0.0F);
    }

    @Override
    public Vec3 viewPosition() {
        return this.position().add(0.0, CAMERA_HEIGHT, 0.0);
    }

    @Override
    public float viewYaw() {
        // Kept in -180 to 180 however far the body has turned.
        return Mth.wrapDegrees(this.getYRot() + this.mastYaw());
    }

    @Override
    public float viewPitch() {
        return this.mastPitch();
    }

    @Override
    public boolean viewLamp() {
        return this.lamp();
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server moves it and reports it to the registry.
        if (!this.level().isClientSide()) {
            this.travel();
            if (++this.sinceRecord >= RECORD_TICKS) {
                this.record();
            }
        }
    }

    /// Moves it for the tick: driven while powered, else rolling to a stop; gravity pulls it down unless it has none.
    /// Then the blocks it is in act on it, as lava and cactus do.
    private void travel() {
        Vec3 motion = this.getDeltaMovement();
        // Input without power, or no input at all, leaves it rolling under friction.
        if ((this.forward != 0.0F || this.turn != 0.0F) && this.powered()) {
            this.setYRot(Mth.wrapDegrees(this.getYRot() + this.turn * TURN));
            final double yaw = Math.toRadians(this.getYRot());
            // Yaw 0 faces +z. Full forward at yaw 0 gives (0, y, 0.3), and at yaw 90 it gives
            // (-0.3, y, 0). Vertical motion is kept.
            motion = new Vec3(-Math.sin(yaw) * this.forward * SPEED, motion.y, Math.cos(yaw) * this.forward * SPEED);
            // Any tick of input drains the battery, even turning in place.
            this.drain(MalpSettings.current().driveDrain());
        } else {
            motion = new Vec3(motion.x * FRICTION, motion.y, motion.z * FRICTION);
        }
        // Input lasts one tick: drive must be called every tick for the MALP to keep moving.
        this.forward = 0.0F;
        this.turn = 0.0F;
        if (!this.isNoGravity()) {
            motion = motion.add(0.0, -GRAVITY, 0.0);
        }
        this.setDeltaMovement(motion);
        this.move(MoverType.SELF, motion);
        // Blocks act after the move, so lava and cactus hit it where it ends up.
        this.applyEffectsFromBlocks();
        final Vec3 moved = this.getDeltaMovement();
        // Zeroed on the ground so gravity doesn't build up while it stands.
        this.setDeltaMovement(moved.x, this.onGround() ? 0.0 : moved.y, moved.z);
    }

    /// Tells the registry where it is and what it is.
    private void record() {
        // A removed MALP doesn't report, so it can't come back into the registry after forget.
        if (this.level() instanceof final ServerLevel level && !this.isRemoved()) {
            this.sinceRecord = 0;
            MalpRegistry.get(level.getServer()).record(new MalpRegistry.Entry(
                    this.getUUID(), Optional.ofNullable(this.owner), GlobalPos.of(level.dimension(), this.blockPosition()),
                    Optional.ofNullable(this.console), this.options, this.displayName()));
        }
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        this.record();
    }

    /// Gone for good, the registry forgets it; unloaded or moved to another world, it is kept.
    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        final RemovalReason reason = this.getRemovalReason();
        // Killed or discarded counts as destroyed. Unloading or changing dimension doesn't, so the
        // registry keeps those.
        if (reason != null && reason.shouldDestroy() && this.level() instanceof final ServerLevel level) {
            MalpRegistry.get(level.getServer()).forget(this.getUUID());
        }
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public float maxUpStep() {
        // Enough to climb a slab, not a full block.
        return 0.6F;
    }

    /// Hurt as a cart is; players other than those who may handle it leave it be.
    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        // A player shooting a projectile is still getEntity, so it is blocked the same way. Mobs,
        // blocks and the world still hurt it.
        return !(source.getEntity() instanceof final Player player && !this.mayHandle(player))
                && super.hurtServer(level, source, amount);
    }

    /// Destroyed, it drops itself packed up, battery and all.
    @Override
    public void destroy(final ServerLevel level, final DamageSource source) {
        // It drops MalpItem.of rather than a bare getDropItem item, so its name, owner, battery
        // and the like go with it.
        final ItemStack packed = MalpItem.of(this);
        this.kill(level);
        Containers.dropItemStack(level, this.getX(), this.getY(), this.getZ(), packed);
    }

    @Override
    protected Item getDropItem() {
        return SGItems.MALP;
    }

    /// Sneaking with a tablet pairs it; a name tag renames it; an empty hand opens its battery, or packs it up
    /// sneaking. All of these are for those who may handle it.
    @Override
    public InteractionResult interact(final Player player, final InteractionHand hand, final Vec3 location) {
        if (!(player instanceof final ServerPlayer user)) {
            // The client only reports success so the hand swings; every action below happens on
            // the server.
            return InteractionResult.SUCCESS;
        }
        final ItemStack held = player.getItemInHand(hand);
        if (held.is(SGItems.MALP_TABLET)) {
            if (!player.isShiftKeyDown()) {
                // Without sneaking, the tablet's own use goes ahead.
                return InteractionResult.PASS;
            }
            if (this.mayHandle(player)) {
                MalpTabletItem.pair(user.getServer(), held, this.getUUID());
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.FAIL;
        }
        if (held.is(SGItems.CONFIGURATOR)) {
            MalpConfigurator.open(user, this);
            return InteractionResult.SUCCESS;
        }
        if (held.is(Items.NAME_TAG)) {
            final Component name = held.get(DataComponents.CUSTOM_NAME);
            // A name tag with no name isn't used up.
            if (name == null || !this.mayHandle(player)) {
                return InteractionResult.FAIL;
            }
            this.rename(name);
            held.shrink(1);
            return InteractionResult.SUCCESS;
        }
        // Any other item goes on to its own use.
        if (!held.isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!this.mayHandle(player)) {
            return InteractionResult.FAIL;
        }
        if (player.isShiftKeyDown()) {
            final ItemStack packed = MalpItem.of(this);
            // If the inventory is full, the item drops where the MALP stood; its coordinates stay
            // readable after discard.
            this.discard();
            if (!player.getInventory().add(packed)) {
                Containers.dropItemStack(this.level(), this.getX(), this.getY(), this.getZ(), packed);
            }
        } else {
            user.openMenu(new SimpleMenuProvider((id, inventory, opener) -> MalpMenu.forMalp(id, inventory, this),
                                                 Component.literal(this.displayName())));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        // Absent keys read back as no battery, no owner and no console.
        if (!this.battery.isEmpty()) {
            output.store("battery", ItemStack.OPTIONAL_CODEC, this.battery);
        }
        if (this.owner != null) {
            output.store("owner", UUIDUtil.CODEC, this.owner);
        }
        if (this.console != null) {
            output.store("console", GlobalPos.CODEC, this.console);
        }
        output.store("options", MalpOptions.CODEC, this.options);
        output.store("lamp", Codec.BOOL, this.lamp());
        output.store("mast_yaw", Codec.FLOAT, this.mastYaw());
        output.store("mast_pitch", Codec.FLOAT, this.mastPitch());
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        this.battery = input.read("battery", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        this.owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        this.console = input.read("console", GlobalPos.CODEC).orElse(null);
        this.options = input.read("options", MalpOptions.CODEC).orElse(MalpOptions.DEFAULTS);
        this.setLamp(input.read("lamp", Codec.BOOL).orElse(false));
        // Saved angles go through the mast's clamp: a saved pan of 200 loads as 170.
        this.centerMast();
        this.turnMast(input.read("mast_yaw", Codec.FLOAT).orElse(0.0F), input.read("mast_pitch", Codec.FLOAT).orElse(0.0F));
    }
}
