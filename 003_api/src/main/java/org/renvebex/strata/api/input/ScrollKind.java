package org.renvebex.strata.api.input;

/**
 * The provenance of a scroll delta.
 */
public enum ScrollKind {

    /**
     * Detented scrolling, such as a mouse wheel.
     */
    WHEEL,
    /**
     * Precision scrolling, such as a trackpad.
     */
    PRECISE

}
