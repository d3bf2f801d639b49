package org.renvebex.strata.minecraft;

/**
 * How inventory slots are drawn.
 */
public enum SlotRendering {
    /**
     * Leave the slots to vanilla.
     */
    VANILLA,

    /**
     * Draw the slots through Strata.
     */
    STRATA
}
