// Stand-in for Minecraft's InteractionResult (not the real game): only the members the project calls.
package net.minecraft.world;

/** How using an item or a block went. */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    FAIL,
    PASS,
    /** Not used on the block with the item: try again as with an empty hand. */
    TRY_WITH_EMPTY_HAND
}
