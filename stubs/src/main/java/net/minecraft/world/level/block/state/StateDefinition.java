// Stand-in for Minecraft's StateDefinition (not the real game): only the members the project calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties of a block's states, and its first state: every property at its first value. */
public final class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final BlockState any;

    private StateDefinition(final Block owner, final List<Property<?>> properties) {
        this.properties = List.copyOf(properties);
        final Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (final Property<?> property : properties) {
            values.put(property, property.getPossibleValues().getFirst());
        }
        this.any = new BlockState(owner, values);
    }

    public List<Property<?>> getProperties() {
        return this.properties;
    }

    @SuppressWarnings("unchecked")
    public S any() {
        return (S) this.any;
    }

    /** Every state: each combination of the properties' values. */
    @SuppressWarnings("unchecked")
    public List<S> getPossibleStates() {
        List<Map<Property<?>, Comparable<?>>> combinations = List.of(Map.of());
        for (final Property<?> property : this.properties) {
            final List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (final Map<Property<?>, Comparable<?>> combination : combinations) {
                for (final Comparable<?> value : property.getPossibleValues()) {
                    final Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(combination);
                    values.put(property, value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        // Makes new state objects on each call, unlike Minecraft, which makes every state once
        // when the definition is created and returns those same instances.
        return combinations.stream().map(values -> (S) new BlockState(this.any.getBlock(), values)).toList();
    }

    /** Gathers a block's properties while it is made. */
    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(final O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(final Property<?>... properties) {
            // A repeated property is taken without any check in this stub, unlike Minecraft, which
            // throws on a duplicate property name.
            this.properties.addAll(List.of(properties));
            return this;
        }

        public StateDefinition<O, S> create() {
            return new StateDefinition<>((Block) this.owner, this.properties);
        }
    }
}
