// Stand-in for Minecraft's InteractionHand (not the real game): only the members the project calls.
package net.minecraft.world;

/** The hand a player uses something with. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
