// Stand-in for Minecraft's Fluids (not the real game): only the members the project calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

/** The game's fluids. */
public final class Fluids {

    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid(FluidTags.WATER);
    public static final Fluid LAVA = new Fluid(FluidTags.LAVA);

    private Fluids() {
    }
}
