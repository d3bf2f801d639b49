package com.valsalor.sgcraft.mod.energy;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.access.GateAccess;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.energy.GateEnergy;
import com.valsalor.sgcraft.api.gate.Connection;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.FixtureBuffer;
import com.valsalor.sgcraft.api.gate.GateProperty;
import com.valsalor.sgcraft.api.gate.GateSize;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.Iris;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.Stargate;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;

/// A gate for energy tests: a place, a size and property values; nothing else of a gate is there.
public final class TestGate implements Stargate {

    private final GlobalPos position;
    private final GateSize size;
    /**
     * Keyed by property. Setting a property twice keeps the last value, and values are stored
     * untyped.
     */
    private final Map<GateProperty<?>, Object> values = new HashMap<>();

    public TestGate(final GlobalPos position, final GateSize size) {
        this.position = position;
        this.size = size;
    }

    /**
     * The shared type parameter ties each value to its property's type, which the unchecked cast
     * in get relies on.
     */
    public <T> TestGate with(final GateProperty<T> property, final T value) {
        this.values.put(property, value);
        return this;
    }

    @Override
    public GlobalPos position() {
        return this.position;
    }

    @Override
    public GateSize size() {
        return this.size;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<T> get(final GateProperty<T> property) {
        // Only a property set through with is read from the map. Any other returns
        // property.defaultValue(), which may be empty.
        return this.values.containsKey(property) ? Optional.of((T) this.values.get(property)) : property.defaultValue();
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public Holder<GateType> type() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ActionResult setType(final Holder<GateType> type, final Cause cause) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FrontAndTop orientation() {
        // A fixed orientation; setOrientation throws, so it never changes.
        return FrontAndTop.NORTH_UP;
    }

    @Override
    public ActionResult setOrientation(final FrontAndTop orientation, final Cause cause) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int chevrons() {
        // Fixed at nine; setChevrons throws, so it never changes.
        return 9;
    }

    @Override
    public ActionResult setChevrons(final int chevrons, final Cause cause) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GateState state() {
        // Always idle, with no connection.
        return GateState.IDLE;
    }

    @Override
    public CompletableFuture<DialResult> dial(final Address address, final DialMode mode, final Cause cause) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<Connection> connection() {
        return Optional.empty();
    }

    @Override
    public ActionResult disconnect(final Cause cause) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<Iris> iris() {
        return Optional.empty();
    }

    @Override
    public GateEnergy energy() {
        // Energy tests build SGGateEnergy around this gate directly, so nothing needs the gate to
        // hand out its own energy.
        throw new UnsupportedOperationException();
    }

    @Override
    public GateAccess access() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<UUID> owner() {
        return Optional.empty();
    }

    @Override
    public ActionResult setOwner(final Optional<UUID> owner, final Cause cause) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> ActionResult set(final GateProperty<T> property, final T value, final Cause cause) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ActionResult remove(final GateProperty<?> property, final Cause cause) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ActionResult placeFixtures(final FixtureBuffer fixtures, final PlacementMode mode, final Cause cause) {
        throw new UnsupportedOperationException();
    }
}
