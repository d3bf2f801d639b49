// Stand-in for Minecraft's IntegerProperty (not the real game): only the members the project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.stream.IntStream;

/** A property taking the whole numbers from its least to its most. */
public final class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;

    private IntegerProperty(final String name, final int min, final int max) {
        super(name, Integer.class);
        // Unlike the game, nothing is checked: it throws for min below 0 or max not above min.
        this.values = IntStream.rangeClosed(min, max).boxed().toList();
    }

    public static IntegerProperty create(final String name, final int min, final int max) {
        return new IntegerProperty(name, min, max);
    }

    @Override
    public List<Integer> getPossibleValues() {
        return this.values;
    }
}
