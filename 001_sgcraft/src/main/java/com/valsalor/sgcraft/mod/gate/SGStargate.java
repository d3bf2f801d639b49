/*
 * Holds one stargate's server-side state (place, type, frame, chevrons, owner, property values,
 * energy, iris, dial and wormhole) and is the only way to change it. Each change checks that the
 * gate still exists and that the cause has the right, posts an event listeners may cancel or
 * alter, then applies the change and calls changed(), which marks the gate to be saved and drawn
 * again. A dial is one GateDial object shared by both gates, and a wormhole one SGConnection; only
 * the dialing gate's tick advances them, and they report back through dialEnded, joined and left.
 * Each tick moves the iris, advances any dial or wormhole this gate dialed, counts down a closing
 * fade and, while the gate's world is loaded, redraws the gate in the world when something marked
 * it dirty.
 */
package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.access.AddressRule;
import com.valsalor.sgcraft.api.access.GateAccess;
import com.valsalor.sgcraft.api.access.GateRight;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.event.gate.ChangeGateOwnerEvent;
import com.valsalor.sgcraft.api.event.gate.ChangeGatePropertyEvent;
import com.valsalor.sgcraft.api.event.gate.DialEvent;
import com.valsalor.sgcraft.api.event.gate.IrisEvent;
import com.valsalor.sgcraft.api.gate.Connection;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.FixtureBuffer;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateProperty;
import com.valsalor.sgcraft.api.gate.GateSize;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.Iris;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.api.gate.IrisType;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.energy.DialCosts;
import com.valsalor.sgcraft.mod.energy.SGGateEnergy;
import com.valsalor.sgcraft.mod.sound.SGSounds;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Its state is read from the fields in priority order: a dial first, then a wormhole, then a
 * closing fade, else idle.
 */
public final class SGStargate implements Stargate {

    /**
     * setChevrons accepts only counts from MIN_CHEVRONS to MAX_CHEVRONS, and a chevron upgrade
     * stops adding once MAX_CHEVRONS is reached.
     */
    public static final int MIN_CHEVRONS = 7;
    public static final int MAX_CHEVRONS = 9;
    /// How long a closing wormhole takes to fade.
    static final int CLOSE_TICKS = 10;

    /**
     * The shared service this gate uses for events, config, worlds, gate lookups, addressing and
     * defaults; changed(this) tells it the gate needs saving.
     */
    private final SGStargates gates;
    /**
     * Built from the frame's base in the constructor; setOrientation replaces the frame but keeps
     * its base, so this stays correct.
     */
    private final GlobalPos position;
    /**
     * Only the values set on this gate; get falls back to server-wide defaults and then to each
     * property's own default.
     */
    private final Values values;
    /**
     * The energy store reports its own changes straight to gates, without marking the world dirty.
     */
    private final SGGateEnergy energy;
    /**
     * The single iris view that iris() hands out, and only while a known iris type is fitted.
     */
    private final GateIris iris = new GateIris();
    private Holder<GateType> type;
    private GateFrame frame;
    /**
     * Between 7 and 9; an Ori gate is held at OriGate.CHEVRONS.
     */
    private int chevrons;
    private Optional<UUID> owner;
    /**
     * Cleared by vanish; every method that changes the gate returns NOT_POSSIBLE once it is false.
     */
    private boolean exists = true;
    private final long formedAt;
    /**
     * Kept even when no iris is fitted; irisShut also checks that an iris type is present.
     */
    private IrisState irisState;
    /**
     * Ticks left in the current iris movement; 0 when the iris is still.
     */
    private int irisTicks;
    /**
     * The same GateDial is set on both the dialing and the dialed gate, so either end sees the
     * dial and can cancel it.
     */
    private @Nullable GateDial dial;
    /**
     * Set by dialEnded or joined and cleared by left; it covers the kawoosh as well as the stable
     * wormhole.
     */
    private @Nullable SGConnection connection;
    /**
     * Ticks left of the closing fade: set to CLOSE_TICKS by left, reset to 0 by joined.
     */
    private int closing;
    private DialView view = DialView.IDLE;
    /**
     * Where the ring last stopped; the next dial's schedule starts turning from here.
     */
    private double ringAngle;
    /**
     * Starts true so the first tick with a loaded world draws the gate.
     */
    private boolean worldDirty = true;

    SGStargate(final SGStargates gates, final ResourceKey<Level> world, final Holder<GateType> type, final GateFrame frame,
               final int chevrons, final Optional<UUID> owner, final Values values, final long energy,
               final boolean irisShut, final long formedAt) {
        this.gates = gates;
        this.position = GlobalPos.of(world, frame.base());
        this.type = type;
        this.frame = frame;
        this.chevrons = chevrons;
        this.owner = owner;
        this.values = values;
        // Energy changes are reported to gates directly, so a drain alone does not redraw the
        // gate.
        this.energy = new SGGateEnergy(this, energy, () -> gates.changed(this));
        // Only a shut flag is saved, so a gate read back with it set starts with its iris fully
        // CLOSED.
        this.irisState = irisShut ? IrisState.CLOSED : IrisState.OPEN;
        this.formedAt = formedAt;
    }

    // --- What the gate is -------------------------------------------------------------------------

    @Override
    public GlobalPos position() {
        return this.position;
    }

    @Override
    public boolean exists() {
        return this.exists;
    }

    @Override
    public Holder<GateType> type() {
        return this.type;
    }

    public SGGateTypes.Kind kind() {
        // Types from other mods read as Milky Way gates here.
        return SGGateTypes.kind(this.type.value());
    }

    public GateFrame frame() {
        return this.frame;
    }

    @Override
    public FrontAndTop orientation() {
        return this.frame.frontAndTop();
    }

    @Override
    public GateSize size() {
        return this.frame.shape().size();
    }

    @Override
    public int chevrons() {
        return this.chevrons;
    }

    @Override
    public Optional<UUID> owner() {
        return this.owner;
    }

    @Override
    public SGGateEnergy energy() {
        return this.energy;
    }

    /// The game time it formed at.
    long formedAt() {
        return this.formedAt;
    }

    // --- Rights ---------------------------------------------------------------------------------------

    @Override
    public GateAccess access() {
        // Built afresh on each call and reads the rights properties when asked, so it follows
        // later changes to them. An operator holds every right; otherwise only a player cause is
        // checked, against the owner, per-player rights and default rights; any other cause holds
        // none.
        return (cause, right) -> operator(cause) || cause.player().map(player -> GateRules.holds(player.getUUID(),
                this.owner, this.get(GateProperties.PLAYER_RIGHTS).orElse(Map.of()),
                this.get(GateProperties.DEFAULT_RIGHTS).orElse(Set.of()), right)).orElse(false);
    }

    private static boolean operator(final Cause cause) {
        // The server itself, or a player SGPermissions counts as an admin.
        return cause.isServer() || cause.player().map(SGPermissions::isAdmin).orElse(false);
    }

    private boolean owns(final Cause cause) {
        // False when the gate has no owner or the cause is not a player.
        return cause.player().map(player -> this.owner.equals(Optional.of(player.getUUID()))).orElse(false);
    }

    private boolean mayChange(final GateProperty.Guard guard, final Cause cause) {
        // The guard decides which of these three facts a change needs.
        return GateRules.mayChange(guard, operator(cause), this.owns(cause), this.access().allows(cause, GateRight.CONFIGURE));
    }

    // --- Properties ------------------------------------------------------------------------------------

    @Override
    public <T> Optional<T> get(final GateProperty<T> property) {
        // An Ori gate reports no iris even if an older value is still stored.
        if (property == GateProperties.IRIS && this.kind().isOri()) {
            return Optional.empty();
        }
        final Optional<T> own = this.values.get(property);
        // For example, with no own value and a server default of false, false is returned before
        // the property's own default is looked at.
        return own.isPresent() ? own : this.gates.defaultValue(property).or(property::defaultValue);
    }

    @Override
    public <T> ActionResult set(final GateProperty<T> property, final T value, final Cause cause) {
        // A null value throws here rather than acting as a removal; remove is the way to clear a
        // value.
        return this.change(property, Optional.of(Objects.requireNonNull(value, "value")), cause, true);
    }

    @Override
    public ActionResult remove(final GateProperty<?> property, final Cause cause) {
        // Clearing the own value makes get fall back to the server's and then the property's
        // default.
        return this.change(property, Optional.empty(), cause, true);
    }

    /// Changes the gate's own value, after the guard when `guarded`, and lets listeners change or stop it.
    private <T> ActionResult change(final GateProperty<T> property, final Optional<T> value, final Cause cause,
                                    final boolean guarded) {
        if (!this.exists) {
            return ActionResult.NOT_POSSIBLE;
        }
        if (guarded && !this.mayChange(property.guard(), cause)) {
            return ActionResult.DENIED;
        }
        if (!this.takes(property, value)) {
            return ActionResult.NOT_POSSIBLE;
        }
        // Compares against the gate's own value, not the effective one: with no own value and a
        // default of true, setting true still stores it and returns DONE.
        if (this.values.get(property).equals(value)) {
            return ActionResult.NO_CHANGE;
        }
        final ChangeGatePropertyEvent.Pre event = this.gates.events().post(new ChangeGatePropertyEvent.Pre(this, cause, property, value));
        if (event.isCanceled()) {
            return ActionResult.CANCELED;
        }
        // A listener may replace the value, so the chosen one is checked again before it is
        // stored.
        final Optional<T> chosen = event.newValue(property);
        if (!this.takes(property, chosen)) {
            return ActionResult.NOT_POSSIBLE;
        }
        final Optional<T> before = this.values.put(property, chosen);
        // Compares the old and new own values so the previously fitted iris item comes back out
        // only on a real change.
        if (property == GateProperties.IRIS && !before.equals(chosen)) {
            this.irisFitted(cause.player());
        }
        this.changed();
        return ActionResult.DONE;
    }

    /// Whether the gate takes the value: one its codec writes, and no iris for an Ori gate.
    private <T> boolean takes(final GateProperty<T> property, final Optional<T> value) {
        // An empty value, a removal, is always taken, including removing an iris from an Ori gate;
        // a present value must encode with its codec and cannot be an iris on an Ori gate.
        return value.isEmpty() || property.codec().encodeStart(JsonOps.INSTANCE, value.get()).isSuccess()
                                  && !(property == GateProperties.IRIS && this.kind().isOri());
    }

    @Override
    public ActionResult setOwner(final Optional<UUID> owner, final Cause cause) {
        if (!this.exists) {
            return ActionResult.NOT_POSSIBLE;
        }
        // Only an operator or the current owner may hand the gate on; an empty owner leaves it
        // unowned.
        if (!operator(cause) && !this.owns(cause)) {
            return ActionResult.DENIED;
        }
        if (this.owner.equals(owner)) {
            return ActionResult.NO_CHANGE;
        }
        if (this.gates.events().post(new ChangeGateOwnerEvent.Pre(this, cause, owner)).isCanceled()) {
            return ActionResult.CANCELED;
        }
        this.owner = owner;
        this.changed();
        return ActionResult.DONE;
    }

    /// Makes the player who finished building the gate its owner, if no one owns it yet.
    void claim(final UUID builder) {
        // Posts no event and checks no rights; it does nothing once the gate has an owner.
        if (this.owner.isEmpty()) {
            this.owner = Optional.of(builder);
            this.changed();
        }
    }

    // --- Type, chevrons and orientation -------------------------------------------------------------------

    @Override
    public ActionResult setType(final Holder<GateType> type, final Cause cause) {
        final ActionResult allowed = this.mayRebuild(cause);
        if (allowed != ActionResult.DONE) {
            return allowed;
        }
        // Compares the type values, so two holders of the same type count as no change.
        if (this.type.value() == type.value()) {
            return ActionResult.NO_CHANGE;
        }
        // An Ori type needs a supergate frame; a standard ring is refused.
        if (SGGateTypes.kind(type.value()).isOri() && !this.frame.shape().isSupergate()) {
            return ActionResult.NOT_POSSIBLE;
        }
        this.retype(type);
        // A Pegasus or Universe upgrade item held by the base comes back out, since the type is
        // now set directly.
        this.returnUpgrade(StargateBaseBlockEntity.Upgrade.TYPE, 0);
        return ActionResult.DONE;
    }

    /// Turns the gate into another type; an Ori gate takes no iris, nine chevrons and no upgrades.
    private void retype(final Holder<GateType> type) {
        // The type is stored before kind() is read, so the Ori check sees the new type.
        this.type = type;
        if (this.kind().isOri()) {
            // Cleared straight in values, so no property event is posted for the removed iris.
            this.values.put(GateProperties.IRIS, Optional.empty());
            this.irisFitted(Optional.empty());
            this.chevrons = OriGate.CHEVRONS;
            // Chevron upgrade items come back out, since the chevron count is now fixed at nine.
            this.returnUpgrade(StargateBaseBlockEntity.Upgrade.CHEVRON, 0);
        }
        // Where the base is loaded, it is told the type, chevrons and orientation so they stay in
        // step.
        this.base().ifPresent(base -> base.remember(this.gates.typeKey(this.type), this.chevrons, this.frame.orientation()));
        this.changed();
    }

    @Override
    public ActionResult setChevrons(final int chevrons, final Cause cause) {
        final ActionResult allowed = this.mayRebuild(cause);
        if (allowed != ActionResult.DONE) {
            return allowed;
        }
        // For example, 8 on an Ori gate is refused even though it lies within 7 to 9.
        if (chevrons < MIN_CHEVRONS || chevrons > MAX_CHEVRONS || this.kind().isOri() && chevrons != OriGate.CHEVRONS) {
            return ActionResult.NOT_POSSIBLE;
        }
        if (chevrons == this.chevrons) {
            return ActionResult.NO_CHANGE;
        }
        this.chevrons = chevrons;
        // Only the base's chevron count changes; chevron upgrade items it holds are left as they
        // are.
        this.base().ifPresent(base -> base.giveChevrons(chevrons));
        this.changed();
        return ActionResult.DONE;
    }

    @Override
    public ActionResult setOrientation(final FrontAndTop orientation, final Cause cause) {
        final ActionResult allowed = this.mayRebuild(cause);
        if (allowed != ActionResult.DONE) {
            return allowed;
        }
        if (orientation == this.orientation()) {
            return ActionResult.NO_CHANGE;
        }
        // A flat ring turns over in place; nothing else turns without moving the ring.
        final Optional<GateOrientation> flat = GateOrientation.of(orientation).filter(GateOrientation::isFlat);
        if (flat.isEmpty() || !this.frame.orientation().isFlat()
            || GateOrientation.facing(orientation) != this.frame.facing()) {
            return ActionResult.NOT_POSSIBLE;
        }
        // The base, facing and shape are kept; only the flat orientation changes.
        this.frame = new GateFrame(this.frame.base(), this.frame.facing(), flat.get(), this.frame.shape());
        this.base().ifPresent(base -> base.remember(this.gates.typeKey(this.type), this.chevrons, this.frame.orientation()));
        this.changed();
        return ActionResult.DONE;
    }

    /// Whether the cause may change what the gate is made of now: it needs the configure right and an idle gate.
    private ActionResult mayRebuild(final Cause cause) {
        // Changing what the gate is made of needs the gate idle: no dial, wormhole or closing
        // fade.
        if (!this.exists || this.state() != GateState.IDLE) {
            return ActionResult.NOT_POSSIBLE;
        }
        return this.mayChange(GateProperty.Guard.CONFIGURE, cause) ? ActionResult.DONE : ActionResult.DENIED;
    }

    // --- Upgrades --------------------------------------------------------------------------------------------

    /// Fits an upgrade item to the gate: a chevron, an iris or shield, or a new type. The item is recorded in the
    /// base, which drops it when broken, and an upgrade it replaces comes back out.
    public ActionResult fit(final GateUpgrade upgrade, final ItemStack item, final Cause cause) {
        // The same checks as a type change: existing, idle and allowed to configure.
        final ActionResult allowed = this.mayRebuild(cause);
        if (allowed != ActionResult.DONE) {
            return allowed;
        }
        final Optional<StargateBaseBlockEntity> base = this.base();
        // Upgrades are recorded in the base, so a gate whose base isn't loaded takes none; Ori
        // gates take none at all.
        if (base.isEmpty() || this.kind().isOri()) {
            return ActionResult.NOT_POSSIBLE;
        }
        switch (upgrade) {
            case CHEVRON -> {
                // Adds one chevron at a time: a gate with 7 goes to 8, and one at 9 takes no more.
                if (this.chevrons >= MAX_CHEVRONS) {
                    return ActionResult.NO_CHANGE;
                }
                this.chevrons++;
                base.get().setChevrons(this.chevrons);
            }
            case METAL_IRIS, SHIELD -> {
                if (this.get(GateProperties.IRIS).equals(upgrade.iris())) {
                    return ActionResult.NO_CHANGE;
                }
                // What stands shut across the opening stays.
                if (this.irisShut()) {
                    return ActionResult.NOT_POSSIBLE;
                }
                // The property's own guard is skipped here because mayRebuild has already checked
                // the configure guard; listeners still see the change and may cancel it.
                final ActionResult changed = this.change(GateProperties.IRIS, upgrade.iris(), cause, false);
                if (changed != ActionResult.DONE) {
                    return changed;
                }
            }
            case PEGASUS, UNIVERSE -> {
                final Holder<GateType> type = this.gates.type(upgrade.type().orElseThrow());
                if (this.type.value() == type.value()) {
                    return ActionResult.NO_CHANGE;
                }
                // The type item already in the base comes out before the new type is applied.
                this.returnUpgrade(StargateBaseBlockEntity.Upgrade.TYPE, 0);
                this.retype(type);
            }
        }
        // One item is recorded whatever the stack's size.
        base.get().fit(upgrade.slot(), item.copyWithCount(1));
        this.changed();
        return ActionResult.DONE;
    }

    /// Drops what the base holds of an upgrade past `keep`.
    private void returnUpgrade(final StargateBaseBlockEntity.Upgrade slot, final int keep) {
        this.base().ifPresent(base -> base.returnUpgrade(slot, keep));
    }

    // --- Iris -----------------------------------------------------------------------------------------------------

    @Override
    public Optional<Iris> iris() {
        // Present only when the IRIS value names an iris type the gates know.
        return this.irisType().map(type -> this.iris);
    }

    private Optional<IrisType> irisType() {
        return this.get(GateProperties.IRIS).flatMap(this.gates::irisType);
    }

    /// Whether the iris stands across the opening, shut or moving.
    public boolean irisShut() {
        // CLOSING, CLOSED and OPENING all count as shut, since the iris is in the way while it
        // moves.
        return this.irisType().isPresent() && this.irisState != IrisState.OPEN;
    }

    /// The fitted iris changed: a new one stands open, and an iris upgrade fitted before comes back out, to the player
    /// who changed it when one did.
    private void irisFitted(final Optional<Player> changer) {
        // A newly fitted iris starts open; the old iris item goes to the player who changed it,
        // when there is one.
        this.irisState = IrisState.OPEN;
        this.irisTicks = 0;
        this.base().ifPresent(base -> base.returnUpgrade(StargateBaseBlockEntity.Upgrade.IRIS, 0, changer));
        this.worldDirty = true;
    }

    /**
     * Opening and closing share this path.
     */
    private ActionResult moveIris(final IrisState toward, final Cause cause) {
        final Optional<IrisType> type = this.irisType();
        if (type.isEmpty()) {
            return ActionResult.NOT_POSSIBLE;
        }
        if (!this.access().allows(cause, GateRight.IRIS)) {
            return ActionResult.DENIED;
        }
        final boolean closing = toward == IrisState.CLOSING;
        // Already moving that way or already there is NO_CHANGE; moving the other way reverses:
        // closing while OPENING proceeds.
        if (this.irisState == toward || this.irisState == (closing ? IrisState.CLOSED : IrisState.OPEN)) {
            return ActionResult.NO_CHANGE;
        }
        // Closing a draining iris needs at least one tick's worth of energy available.
        if (closing && this.drains(type.get()) && this.energy.available() < type.get().energyPerTick()) {
            return ActionResult.NOT_POSSIBLE;
        }
        this.startIris(toward, type.get(), cause);
        return ActionResult.DONE;
    }

    private void startIris(final IrisState toward, final IrisType type, final Cause cause) {
        this.irisState = toward;
        // A move of 0 ticks still takes one, so tickIris settles it on the next tick; with 0 it
        // would never reach CLOSED or OPEN.
        this.irisTicks = Math.max(1, type.moveTicks());
        this.worldDirty = true;
        this.play(SGSounds.IRIS_MOVE);
        this.gates.events().post(new IrisEvent.Post(this, cause));
        this.changed();
    }

    private boolean drains(final IrisType type) {
        // An iris drains only when it costs energy and the gate needs power, with power assumed
        // needed unless set otherwise.
        return type.energyPerTick() > 0L && this.get(GateProperties.REQUIRES_POWER).orElse(true);
    }

    private void tickIris() {
        // The countdown settles a moving iris: CLOSING becomes CLOSED, OPENING becomes OPEN.
        if (this.irisTicks > 0 && --this.irisTicks == 0) {
            this.irisState = this.irisState == IrisState.CLOSING ? IrisState.CLOSED : IrisState.OPEN;
            this.worldDirty = true;
            this.changed();
        }
        final Optional<IrisType> type = this.irisType();
        // Only a fully closed iris pays each tick; while CLOSING it draws nothing.
        if (type.isPresent() && this.irisState == IrisState.CLOSED && this.drains(type.get())
            && !this.energy.pay(type.get().energyPerTick())) {
            // Out of energy, a shield falls.
            this.startIris(IrisState.OPENING, type.get(), Cause.of(this.gates.server()));
        }
    }

    // --- Dialing ---------------------------------------------------------------------------------------------------

    @Override
    public GateState state() {
        // A shared dial makes both ends report DIALING; during the kawoosh a connection also
        // reports DIALING.
        if (this.dial != null) {
            return GateState.DIALING;
        }
        if (this.connection != null) {
            return this.connection.stable() ? GateState.CONNECTED : GateState.DIALING;
        }
        return this.closing > 0 ? GateState.CLOSING : GateState.IDLE;
    }

    /// What the gate shows of its dial or wormhole.
    public DialView view() {
        return this.view;
    }

    /// Dials: on a standard dial the ring turns each symbol to the top and both gates lock their chevrons together;
    /// on a quick dial the dialing gate locks them all at once and the gate dialed locks its own in turn. An Ori gate
    /// keeps its own rhythm either way.
    @Override
    public CompletableFuture<DialResult> dial(final Address address, final DialMode mode, final Cause cause) {
        // The dialed address in every form it counts as from this world, so address rules match
        // any of them.
        final List<Address> called = this.gates.forms(address, this.position.dimension());
        Optional<DialResult> refusal = GateRules.callerRefusal(this.exists && this.access().allows(cause, GateRight.USE),
                this.state() == GateState.IDLE, this.chevrons, address,
                GateRules.mayCall(this.get(GateProperties.ADDRESS_RULES).orElse(Map.of()), called));
        // Listeners are asked only when no refusal was found yet; a cancel refuses with CANCELED.
        if (refusal.isEmpty() && this.gates.events().post(new DialEvent.Pre(this, address, cause)).isCanceled()) {
            refusal = Optional.of(DialResult.CANCELED);
        }
        if (refusal.isPresent()) {
            return this.refused(address, refusal.get());
        }
        final Optional<SGStargate> found = this.gates.find(address, this);
        // The dialed gate sees this gate by its address from the dialed gate's world, or by the
        // dialed address when none is found.
        final Address caller = found.flatMap(target -> this.gates.addressing()
                .addressOf(this.position, target.position.dimension())).orElse(address);
        refusal = GateRules.targetRefusal(found.isPresent(),
                found.map(target -> this.type.value().connectsTo(target.type.value())
                                    && target.type.value().connectsTo(this.type.value())).orElse(false),
                found.map(target -> target.takesCall(caller)).orElse(false),
                found.map(target -> target.state() == GateState.IDLE).orElse(false));
        if (refusal.isPresent()) {
            return this.refused(address, refusal.get());
        }
        final SGStargate target = found.orElseThrow();
        final DialCosts.Bill bill = this.energy.bill(address.size(), target.position);
        // Listeners learn the opening cost before the energy check, including for dials that are
        // then refused.
        this.gates.events().post(new DialEvent.Cost(this, address, cause, bill.open()));
        // Only the up-front cost for this address length must be available now; the wormhole pays
        // the rest tick by tick.
        refusal = GateRules.energyRefusal(this.energy.available(), bill.upFront(address.size()));
        if (refusal.isPresent()) {
            return this.refused(address, refusal.get());
        }
        final boolean sameWorld = target.position.dimension().equals(this.position.dimension());
        final GateDial started = new GateDial(this, target, address, this.schedule(address, mode, sameWorld), bill);
        // Both gates hold the same dial, so both turn busy at once and another dial can't reach
        // either.
        this.dial = started;
        target.dial = started;
        this.show(DialView.of(DialPhase.DIALING, true, address, 0, false));
        // The dialed gate hides the caller's address when the dialer's ADDRESS_VISIBLE is false.
        target.show(DialView.of(DialPhase.DIALING, false, caller, 0, !this.get(GateProperties.ADDRESS_VISIBLE).orElse(true)));
        this.log("{} dials {} ({})", this.position, address, target.position);
        return started.future();
    }

    /**
     * Refusals change no state; the caller gets an already completed future with the reason.
     */
    private CompletableFuture<DialResult> refused(final Address address, final DialResult result) {
        this.log("{} couldn't dial {}: {}", this.position, address, result);
        this.play(SGSounds.DIAL_FAIL);
        return CompletableFuture.completedFuture(result);
    }

    /// Whether the gate takes a call from a gate with this address.
    private boolean takesCall(final Address caller) {
        // Incoming calls are allowed unless set otherwise; the rules are matched against every
        // form of the caller's address in this world.
        return GateRules.takesCall(this.get(GateProperties.ALLOW_INCOMING).orElse(true),
                                   this.get(GateProperties.ADDRESS_RULES).orElse(Map.<Address, AddressRule>of()),
                                   this.gates.forms(caller, this.position.dimension()));
    }

    /// When each chevron locks, on both gates, and when the wormhole opens; a standard dial leaves the ring at the
    /// last symbol.
    private GateDial.Schedule schedule(final Address address, final DialMode mode, final boolean sameWorld) {
        // The ring speed defaults to 1.0.
        final DialStyle style = this.kind().style();
        final GateDial.Schedule schedule = GateDial.Schedule.of(style, this.ringAngle,
                this.get(GateProperties.RING_SPEED).orElse(1.0), address.symbols(), mode, sameWorld);
        if (mode == DialMode.STANDARD) {
            // A standard dial leaves the ring at the last symbol's position, which the next dial
            // starts from; a quick dial leaves ringAngle where it was.
            this.ringAngle = style.position(address.symbols().getLast());
        }
        return schedule;
    }

    @Override
    public Optional<Connection> connection() {
        // Empty during the kawoosh; liveConnection includes it.
        return Optional.ofNullable(this.connection).filter(SGConnection::stable).map(Connection.class::cast);
    }

    /// The wormhole this gate is an end of, the kawoosh included.
    public Optional<Connection> liveConnection() {
        return Optional.ofNullable(this.connection);
    }

    /// Whether another gate is dialing it, or has a wormhole open into it, the kawoosh included.
    public boolean dialedIn() {
        // While a dial runs, this gate is dialed in when it isn't the dialer; otherwise, when it
        // is a wormhole's target.
        return this.dial != null ? this.dial.dialer() != this : this.connection != null && this.connection.target() == this;
    }

    @Override
    public ActionResult disconnect(final Cause cause) {
        // The USE right is needed even to hang up; since the dial is shared, either end may cancel
        // it.
        if (!this.access().allows(cause, GateRight.USE)) {
            return ActionResult.DENIED;
        }
        if (this.dial != null) {
            this.dial.fail(DialResult.CANCELED);
            return ActionResult.DONE;
        }
        if (this.connection != null) {
            // A listener may keep the wormhole open, which returns CANCELED.
            return this.connection.disconnect() ? ActionResult.DONE : ActionResult.CANCELED;
        }
        return ActionResult.NO_CHANGE;
    }

    // --- The dial's and wormhole's hooks -------------------------------------------------------------------------

    @Nullable GateDial dialing() {
        return this.dial;
    }

    /// The dial ended: with a wormhole, or without one.
    void dialEnded(final @Nullable SGConnection opened) {
        // Without a wormhole the gate goes straight to idle; with one, the wormhole sets what the
        // gate shows.
        this.dial = null;
        this.connection = opened;
        if (opened == null) {
            this.show(DialView.IDLE);
        }
    }

    void joined(final SGConnection connection) {
        this.connection = connection;
        // A gate joining a wormhole mid-fade stops fading, so its countdown won't later show it
        // idle.
        this.closing = 0;
    }

    /// The gate's end of the wormhole is gone; it fades for a while.
    void left() {
        // Fluids stop first, while the connection is still there.
        GateFluids.stop(this);
        this.connection = null;
        this.closing = CLOSE_TICKS;
        // tick shows the idle view once the CLOSE_TICKS countdown reaches 0.
        this.show(this.view.withPhase(DialPhase.CLOSING));
        this.play(SGSounds.GATE_CLOSE);
    }

    void show(final DialView view) {
        this.view = view;
        this.worldDirty = true;
    }

    /// Pays from the gate's energy.
    boolean pay(final long amount) {
        return this.energy.pay(amount);
    }

    void play(final SoundEvent sound) {
        // Plays only where the gate's world is loaded, at a point radius blocks along the frame's
        // own y axis from the base, to every nearby player.
        this.gates.loaded(this).ifPresent(level -> level.playSound(null, this.frame.block(0, this.frame.shape().radius(), 0),
                                                                   sound, SoundSource.BLOCKS, 1.0F, 1.0F));
    }

    void log(final String message, final Object... arguments) {
        // Logs only when the config turns stargate event logging on.
        if (this.gates.config().logStargateEvents()) {
            SGCraft.LOGGER.info(message, arguments);
        }
    }

    SGStargates gates() {
        return this.gates;
    }

    // --- Ticking and the world --------------------------------------------------------------------------------------

    void tick() {
        // The iris goes first, so a shield that falls for lack of energy is already opening before
        // the wormhole carries anything.
        this.tickIris();
        // Dial and wormhole advance only on the dialing gate's tick, so a shared dial isn't
        // advanced twice.
        if (this.dial != null && this.dial.dialer() == this) {
            this.dial.tick();
        }
        if (this.connection != null && this.connection.dialer() == this) {
            this.connection.tick();
        }
        if (this.closing > 0 && --this.closing == 0) {
            this.show(DialView.IDLE);
        }
        if (this.worldDirty) {
            // The flag is cleared only when the world is loaded, so a gate changed while unloaded
            // is drawn once it loads.
            this.gates.loaded(this).ifPresent(level -> {
                this.worldDirty = false;
                GateWorld.show(level, this);
            });
        }
    }

    /// The world needs showing the gate anew: its base just loaded, or the horizon wavers.
    void redraw() {
        // Only sets the flag; tick does the drawing.
        this.worldDirty = true;
    }

    /// The base, where the gate's chunk is loaded.
    public Optional<StargateBaseBlockEntity> base() {
        // Empty when the chunk isn't loaded or the block there is not a stargate base.
        return this.gates.loaded(this).flatMap(level -> level.getBlockEntity(this.frame.base()) instanceof
                StargateBaseBlockEntity base ? Optional.of(base) : Optional.empty());
    }

    /// The gate is gone: its wormhole and dial end and it is forgotten.
    void vanish() {
        // A running dial is failed with CANCELED for both gates first.
        if (this.dial != null) {
            this.dial.fail(DialResult.CANCELED);
        }
        this.exists = false;
        this.view = DialView.IDLE;
        // The view and iris are reset to their resting states.
        this.irisState = IrisState.OPEN;
    }

    @Override
    public ActionResult placeFixtures(final FixtureBuffer fixtures, final PlacementMode mode, final Cause cause) {
        if (!this.exists) {
            return ActionResult.NOT_POSSIBLE;
        }
        // Placing fixtures needs the same configure guard as rebuilding, but not an idle gate.
        if (!this.mayChange(GateProperty.Guard.CONFIGURE, cause)) {
            return ActionResult.DENIED;
        }
        // An empty buffer is NO_CHANGE, reported before the world is looked up.
        if (fixtures.blocks().isEmpty()) {
            return ActionResult.NO_CHANGE;
        }
        final ServerLevel level = this.gates.level(this.position.dimension());
        if (level == null) {
            return ActionResult.NOT_POSSIBLE;
        }
        final List<Map.Entry<BlockPos, BlockState>> placed = new ArrayList<>();
        // The first pass only checks; any fixture that would land on a gate part, or in ATTEMPT
        // mode on a block that can't be replaced, refuses the whole set before anything is placed.
        for (final Map.Entry<BlockPos, BlockState> fixture : fixtures.blocks().entrySet()) {
            final BlockPos local = fixture.getKey();
            // Fixture positions are in the frame's own axes and turned into world positions here.
            final BlockPos at = this.frame.block(local.getX(), local.getY(), local.getZ());
            final BlockState there = level.getBlockState(at);
            if (this.gates.partAt(GlobalPos.of(this.position.dimension(), at)).isPresent()
                || mode == PlacementMode.ATTEMPT && !there.canBeReplaced()) {
                return ActionResult.NOT_POSSIBLE;
            }
            placed.add(Map.entry(at, fixture.getValue()));
        }
        // The second pass places them all, with full block updates.
        placed.forEach(fixture -> level.setBlock(fixture.getKey(), fixture.getValue(), Block.UPDATE_ALL));
        return ActionResult.DONE;
    }

    // --- Saving ---------------------------------------------------------------------------------------------------------

    /// Marks the gate to be saved and shown anew.
    void changed() {
        // Marking the world dirty here means every saved change is also drawn anew.
        this.worldDirty = true;
        this.gates.changed(this);
    }

    GateStore.Saved saved() {
        // A moving iris counts as shut here, along with a closed one.
        return new GateStore.Saved(this.position.dimension(), this.gates.typeId(this.type), this.frame.base(),
                                   this.frame.frontAndTop(), this.frame.shape().radius(), this.chevrons, this.owner,
                                   this.values.written(), this.energy.stored(), this.irisState != IrisState.OPEN);
    }

    IrisState irisState() {
        return this.irisState;
    }

    @Override
    public String toString() {
        return "Stargate[" + this.position.dimension().identifier() + " " + this.position.pos() + "]";
    }

    /// The iris, as the gate lets others see and move it.
    private final class GateIris implements Iris {

        @Override
        public IrisState state() {
            return SGStargate.this.irisState;
        }

        @Override
        public ActionResult open(final Cause cause) {
            return SGStargate.this.moveIris(IrisState.OPENING, cause);
        }

        @Override
        public ActionResult close(final Cause cause) {
            return SGStargate.this.moveIris(IrisState.CLOSING, cause);
        }
    }

    /// A gate's own property values, each written by its property's codec when saved.
    static final class Values {

        /**
         * Insertion order is kept, so written gives values in the order they were first set;
         * absent values are never stored.
         */
        private final Map<GateProperty<?>, Object> own = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        <T> Optional<T> get(final GateProperty<T> property) {
            // The cast holds because put stores each value only under its own property.
            return Optional.ofNullable((T) this.own.get(property));
        }

        /// Sets or, when empty, removes the value, and returns the one before.
        <T> Optional<T> put(final GateProperty<T> property, final Optional<T> value) {
            final Optional<T> before = this.get(property);
            if (value.isPresent()) {
                this.own.put(property, value.get());
            } else {
                this.own.remove(property);
            }
            return before;
        }

        /// Each value as the JSON text its codec writes, by property id.
        Map<Identifier, String> written() {
            final Map<Identifier, String> written = new LinkedHashMap<>();
            // A value its codec fails to write is left out without a warning.
            this.own.forEach((property, value) -> write(property, value).ifPresent(text -> written.put(property.id(), text)));
            return written;
        }

        @SuppressWarnings("unchecked")
        private static <T> Optional<String> write(final GateProperty<T> property, final Object value) {
            // An encoding error gives an empty result; a success becomes its JSON text.
            return property.codec().encodeStart(JsonOps.INSTANCE, (T) value).result().map(Object::toString);
        }

        /// Reads the values of the properties it knows; unknown ids and values that don't read are left out.
        static Values read(final Map<Identifier, String> written,
                           final Function<Identifier, Optional<GateProperty<?>>> properties) {
            final Values values = new Values();
            // Ids the lookup doesn't know are skipped.
            written.forEach((id, text) -> properties.apply(id).ifPresent(property -> values.read(property, text)));
            return values;
        }

        private <T> void read(final GateProperty<T> property, final String text) {
            try {
                // Valid JSON the codec rejects is dropped without a word; only text that isn't
                // JSON is logged.
                property.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(text)).result()
                        .ifPresent(value -> this.own.put(property, value));
            } catch (final JsonParseException e) {
                SGCraft.LOGGER.warn("A gate's {} doesn't read: {}", property, text);
            }
        }
    }
}
