// Stand-in for Minecraft's Registry (not the real game): only the members the project calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Values named by identifier. */
public interface Registry<T> {

    /** The id {@code value} was registered under, or null. */
    Identifier getKey(T value);

    /** Every registered value, in the order registered. */
    Stream<T> stream();

    /** The value registered under the key's id, or null. */
    T getValue(ResourceKey<T> key);

    /** The value registered under the id, or null. */
    T getValue(Identifier id);

    /** How many values are registered. */
    int size();

    /** Registers {@code value} under {@code id} in a registry that keeps what it is given. */
    static <V, T extends V> T register(final Registry<V> registry, final Identifier id, final T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }

    /** The value registered under the key, with its key; empty when there is none. */
    default Optional<Holder.Reference<T>> get(final ResourceKey<T> key) {
        final T value = this.getValue(key);
        // A new Reference on each call; the game's registry hands back the one it stores.
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(key, value));
    }

    /** @throws IllegalStateException when nothing is registered under the key */
    default Holder.Reference<T> getOrThrow(final ResourceKey<T> key) {
        return this.get(key).orElseThrow(() -> new IllegalStateException("Missing key in registry: " + key));
    }
}
