// Stand-in for Minecraft's MappedRegistry (not the real game): only the members the project calls.
package net.minecraft.core;

import java.util.stream.Stream;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry that keeps what was registered, in order. */
public class MappedRegistry<T> implements Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    /** @throws IllegalStateException when {@code id} or {@code value} is registered already */
    public void register(final Identifier id, final T value) {
        if (this.byId.containsKey(id) || this.byValue.containsKey(value)) {
            throw new IllegalStateException("Already registered: " + id);
        }
        this.byId.put(id, value);
        this.byValue.put(value, id);
    }

    @Override
    public Identifier getKey(final T value) {
        return this.byValue.get(value);
    }

    @Override
    public Stream<T> stream() {
        return this.byId.values().stream();
    }

    @Override
    public int size() {
        return this.byId.size();
    }

    @Override
    public T getValue(final ResourceKey<T> key) {
        return this.byId.get(key.identifier());
    }

    /** The value under {@code id}, or null. */
    public T getValue(final Identifier id) {
        return this.byId.get(id);
    }
}
