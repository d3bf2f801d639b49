// Stand-in for NeoForge's ItemResource (not the real loader): only the members the project calls.
package net.neoforged.neoforge.transfer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;

/** An item with its components, without a count: what a transfer moves. Never changed; {@link #with} makes another. */
public final class ItemResource {
    private final Item item;
    private final Map<DataComponentType<?>, Object> components;

    private ItemResource(final Item item, final Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.components = Map.copyOf(components);
    }

    public boolean is(final Item item) {
        return this.item == item;
    }

    public DataComponentMap getComponents() {
        return new DataComponentMap() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(final DataComponentType<? extends T> type) {
                return (T) ItemResource.this.components.get(type);
            }
        };
    }

    /** The same item with the component set to {@code value}. */
    public <D> ItemResource with(final DataComponentType<D> type, final D value) {
        final Map<DataComponentType<?>, Object> changed = new HashMap<>(this.components);
        changed.put(type, value);
        return new ItemResource(this.item, changed);
    }
}
