// Stand-in for Minecraft's FluidState (not the real game): only the members the project calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block, and whether it is a source. */
public record FluidState(Fluid fluid, boolean isSource) {

    public boolean is(final TagKey<Fluid> tag) {
        return this.fluid.is(tag);
    }

    public boolean isEmpty() {
        return this.fluid == Fluids.EMPTY;
    }

    /** Whether it is a source of that fluid. */
    public boolean isSourceOfType(final Fluid fluid) {
        return this.isSource && this.fluid == fluid;
    }

    public Fluid getType() {
        return this.fluid;
    }

    /** The block that stands for the fluid in the world: its liquid block, or air for none. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        // Ignores isSource, unlike the game, whose liquid block carries the fluid's level.
        return (this.fluid == Fluids.WATER ? net.minecraft.world.level.block.Blocks.WATER
                : this.fluid == Fluids.LAVA ? net.minecraft.world.level.block.Blocks.LAVA
                : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState();
    }

    /** Whether it is of that fluid. */
    public boolean is(final Fluid fluid) {
        return this.fluid == fluid;
    }
}
