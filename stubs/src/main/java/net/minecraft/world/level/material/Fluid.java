// Stand-in for Minecraft's Fluid (not the real game): only the members the project calls.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** A kind of fluid, with the tags it is in. */
public class Fluid {

    private final Set<TagKey<Fluid>> tags;

    @SafeVarargs
    public Fluid(final TagKey<Fluid>... tags) {
        this.tags = Set.of(tags);
    }

    public FluidState defaultFluidState() {
        return new FluidState(this, this != Fluids.EMPTY);
    }

    boolean is(final TagKey<Fluid> tag) {
        return this.tags.contains(tag);
    }
}
