// Stand-in for Minecraft's LootParams (not the real game): only the members the project calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;

/** The world and the values a loot table is rolled with. */
public final class LootParams {

    private final ServerLevel level;
    private final Map<ContextKey<?>, Object> values;

    private LootParams(final ServerLevel level, final Map<ContextKey<?>, Object> values) {
        this.level = level;
        this.values = Map.copyOf(values);
    }

    public static final class Builder {

        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> values = new HashMap<>();

        public Builder(final ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(final ContextKey<T> key, final T value) {
            this.values.put(key, value);
            return this;
        }

        /** @throws IllegalArgumentException when a value the kind needs is missing */
        public LootParams create(final ContextKeySet set) {
            // Only missing keys throw here, while the game also rejects keys the set doesn't
            // allow.
            for (final ContextKey<?> key : set.required()) {
                if (!this.values.containsKey(key)) {
                    throw new IllegalArgumentException("Missing required loot parameter " + key.name());
                }
            }
            return new LootParams(this.level, this.values);
        }
    }
}
