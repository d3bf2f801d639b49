// Stand-in for Minecraft's SynchedEntityData (not the real game): only the members the project calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/** An entity's values kept in step with its clients; here they are only kept. */
public final class SynchedEntityData {

    /** How many values each class has defined, for numbering the next. */
    private static final Map<Class<?>, Integer> COUNTS = new HashMap<>();

    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(final Map<EntityDataAccessor<?>, Object> values) {
        this.values = values;
    }

    /** A new value of the class, numbered after those it already has. */
    public static synchronized <T> EntityDataAccessor<T> defineId(final Class<?> owner, final EntityDataSerializer<T> serializer) {
        // Counts per class only, so a subclass restarts at 0; Minecraft continues after its
        // superclass's ids.
        final int id = COUNTS.merge(owner, 1, Integer::sum) - 1;
        return new EntityDataAccessor<>(id, serializer);
    }

    /** @throws IllegalArgumentException for a value the entity never defined */
    @SuppressWarnings("unchecked")
    public <T> T get(final EntityDataAccessor<T> accessor) {
        if (!this.values.containsKey(accessor)) {
            throw new IllegalArgumentException("No entity value " + accessor.id());
        }
        return (T) this.values.get(accessor);
    }

    /** @throws IllegalArgumentException for a value the entity never defined */
    public <T> void set(final EntityDataAccessor<T> accessor, final T value) {
        if (!this.values.containsKey(accessor)) {
            throw new IllegalArgumentException("No entity value " + accessor.id());
        }
        this.values.put(accessor, value);
    }

    /** The values an entity defines, each with its first value. */
    public static final class Builder {

        private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

        public <T> Builder define(final EntityDataAccessor<T> accessor, final T value) {
            this.values.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(this.values);
        }
    }
}
