// Stand-in for Minecraft's BlockState (not the real game): only the members the project calls.
package net.minecraft.world.level.block.state;

/** One state of a block, as placed in a world. */
public class BlockState {
}
