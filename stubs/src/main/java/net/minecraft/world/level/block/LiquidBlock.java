// Stand-in for Minecraft's LiquidBlock (not the real game): only the members the project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;

/** A block that is a fluid: water or lava standing in the world. */
public class LiquidBlock extends Block {

    private final Fluid fluid;

    public LiquidBlock(final Fluid fluid, final BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    public Fluid fluid() {
        return this.fluid;
    }
}
