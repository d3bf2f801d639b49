// Stand-in for Minecraft's EnumProperty (not the real game): only the members the project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A property taking some of an enum's constants. */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(final String name, final Class<T> valueClass, final List<T> values) {
        super(name, valueClass);
        this.values = List.copyOf(values);
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(final String name, final Class<T> valueClass, final T... values) {
        return new EnumProperty<>(name, valueClass, values.length == 0 ? List.of(valueClass.getEnumConstants()) : List.of(values));
    }

    @Override
    public List<T> getPossibleValues() {
        return this.values;
    }
}
