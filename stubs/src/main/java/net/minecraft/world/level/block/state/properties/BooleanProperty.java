// Stand-in for Minecraft's BooleanProperty (not the real game): only the members the project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A property that is false or true. */
public final class BooleanProperty extends Property<Boolean> {

    private BooleanProperty(final String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty create(final String name) {
        return new BooleanProperty(name);
    }

    @Override
    public List<Boolean> getPossibleValues() {
        return List.of(false, true);
    }
}
