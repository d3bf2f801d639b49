package com.valsalor.sgcraft.api.gate;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/// A setting a gate can hold its own value for; an element of the `gate_property` registry. A gate without its own
/// value takes the server's default for the property, then the property's own default.
public final class GateProperty<T> {

    private final Identifier id;
    private final Codec<T> codec;
    /**
     * Empty means a gate has no value for this property unless the gate itself or the server sets
     * one.
     */
    private final Optional<T> defaultValue;
    private final Guard guard;

    /**
     * Every argument is required and null is refused at once; a property without a default takes
     * Optional.empty(), never null.
     */
    public GateProperty(final Identifier id, final Codec<T> codec, final Optional<T> defaultValue, final Guard guard) {
        this.id = Objects.requireNonNull(id, "id");
        this.codec = Objects.requireNonNull(codec, "codec");
        this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        this.guard = Objects.requireNonNull(guard, "guard");
    }

    public Identifier id() {
        return this.id;
    }

    /// Reads and writes values, refusing those out of range.
    public Codec<T> codec() {
        return this.codec;
    }

    /// The value when neither the gate nor the server sets one; empty when the property has none.
    public Optional<T> defaultValue() {
        return this.defaultValue;
    }

    /// Who may change it.
    public Guard guard() {
        return this.guard;
    }

    @Override
    public String toString() {
        return this.id.toString();
    }

    /// Who may change a property's value, besides the server and operators, who may change any.
    public enum Guard {
        /// The owner, and players given the configure right.
        CONFIGURE,
        /// The owner alone.
        OWNER,
        /// Operators alone.
        OPERATOR
    }
}
