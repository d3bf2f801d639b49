// Stand-in for Minecraft's DataComponentType (not the real game): only the members the project calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import org.jspecify.annotations.Nullable;

/** A kind of value an item stack can carry, saved with its codec when it has one. */
public final class DataComponentType<T> {
    private final @Nullable Codec<T> codec;

    private DataComponentType(final @Nullable Codec<T> codec) {
        this.codec = codec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** The codec it is saved with; null for a value that isn't saved. */
    public @Nullable Codec<T> codec() {
        return this.codec;
    }

    public static final class Builder<T> {
        private @Nullable Codec<T> codec;

        public Builder<T> persistent(final Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            return new DataComponentType<>(this.codec);
        }
    }
}
