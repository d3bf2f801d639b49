// Stand-in for Minecraft's LightLayer (not the real game): only the members the project calls.
package net.minecraft.world.level;

/** The two kinds of light: from the sky and from blocks. */
public enum LightLayer {
    SKY,
    BLOCK
}
