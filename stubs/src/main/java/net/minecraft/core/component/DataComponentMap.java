// Stand-in for Minecraft's DataComponentMap (not the real game): only the members the project calls.
package net.minecraft.core.component;

import org.jspecify.annotations.Nullable;

/** The values of an item, by kind. */
public interface DataComponentMap {

    /** The value of that kind, or null when there is none. */
    <T> @Nullable T get(DataComponentType<? extends T> type);

    /** The value of that kind, or {@code fallback} when there is none. */
    default <T> T getOrDefault(final DataComponentType<? extends T> type, final T fallback) {
        final T value = this.get(type);
        return value == null ? fallback : value;
    }
}
