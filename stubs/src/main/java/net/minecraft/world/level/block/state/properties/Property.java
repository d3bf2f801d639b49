// Stand-in for Minecraft's block state Property (not the real game): only the members the project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named value a block's states vary in, with the values it can take. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(final String name, final Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return this.name;
    }

    public Class<T> getValueClass() {
        return this.valueClass;
    }

    /** The values it can take; the first is a new block's. */
    public abstract List<T> getPossibleValues();

    @Override
    public String toString() {
        return this.name;
    }
}
