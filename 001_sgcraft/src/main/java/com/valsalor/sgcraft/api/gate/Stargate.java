package com.valsalor.sgcraft.api.gate;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.access.GateAccess;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.energy.GateEnergy;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;

/// A gate of the running server. Changes need rights the cause holds (see [GateAccess] and
/// [GateProperty.Guard]) and can be canceled by listeners.
public interface Stargate {

    /// Where its base stands.
    GlobalPos position();

    /// Whether the gate still stands; a gate broken or removed stays reachable through old references.
    boolean exists();

    Holder<GateType> type();

    /**
     * A new type can change which gates this one connects to, as [GateType#connectsTo] decides.
     */
    ActionResult setType(Holder<GateType> type, Cause cause);

    FrontAndTop orientation();

    ActionResult setOrientation(FrontAndTop orientation, Cause cause);

    GateSize size();

    /// How many symbols it can dial: 7 to 9.
    int chevrons();

    /**
     * Changes how many symbols the gate can dial, so longer addresses may become reachable or not.
     */
    ActionResult setChevrons(int chevrons, Cause cause);

    GateState state();

    /// Dials the address; the future completes when the wormhole opens or the dial fails.
    CompletableFuture<DialResult> dial(Address address, DialMode mode, Cause cause);

    /// The open wormhole, from either end.
    Optional<Connection> connection();

    /// Closes the wormhole, or stops a dial.
    ActionResult disconnect(Cause cause);

    /**
     * Empty when the gate holds no iris.
     */
    Optional<Iris> iris();

    GateEnergy energy();

    GateAccess access();

    /**
     * Empty when no player owns it. The owner may change CONFIGURE and OWNER properties; OPERATOR
     * ones need an operator.
     */
    Optional<UUID> owner();

    /**
     * Passing an empty owner leaves the gate with no owner.
     */
    ActionResult setOwner(Optional<UUID> owner, Cause cause);

    /// The gate's value of a property: its own, else the server's default, else the property's.
    <T> Optional<T> get(GateProperty<T> property);

    /// Sets the gate's own value, after checking the codec's limits.
    <T> ActionResult set(GateProperty<T> property, T value, Cause cause);

    /// Removes the gate's own value, so it follows the server's default again.
    ActionResult remove(GateProperty<?> property, Cause cause);

    /// Places the fixtures in the buffer around the gate.
    ActionResult placeFixtures(FixtureBuffer fixtures, PlacementMode mode, Cause cause);
}
