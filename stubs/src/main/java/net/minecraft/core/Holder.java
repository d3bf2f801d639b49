// Stand-in for Minecraft's Holder (not the real game): only the members the project calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** A registered value together with its key. */
public interface Holder<T> {

    T value();

    /** Whether the value is registered under {@code key}. */
    boolean is(ResourceKey<T> key);

    /** The key the value is registered under; empty for a value held without one. */
    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    /** A value registered under a key. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(final ResourceKey<T> key, final T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return this.key;
        }

        @Override
        public T value() {
            return this.value;
        }

        @Override
        public boolean is(final ResourceKey<T> key) {
            return this.key.equals(key);
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(this.key);
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof Reference<?> reference && reference.key.equals(this.key);
        }

        @Override
        public int hashCode() {
            return this.key.hashCode();
        }

        @Override
        public String toString() {
            return "Reference{" + this.key.identifier() + "}";
        }
    }
}
