// Stand-in for Minecraft's Registry (not the real game): only the members the project calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** Values named by identifier. */
public interface Registry<T> {

    /** The id {@code value} was registered under, or null. */
    Identifier getKey(T value);

    /** Registers {@code value} under {@code id} in a registry that keeps what it is given. */
    static <V, T extends V> T register(final Registry<V> registry, final Identifier id, final T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
