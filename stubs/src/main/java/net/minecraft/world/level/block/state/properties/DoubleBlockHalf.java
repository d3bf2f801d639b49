// Stand-in for Minecraft's DoubleBlockHalf (not the real game): only the members the project calls.
package net.minecraft.world.level.block.state.properties;

/** Which half of a two-block-tall block a state is. */
public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
