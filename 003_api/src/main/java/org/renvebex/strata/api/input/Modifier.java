package org.renvebex.strata.api.input;

/**
 * A single keyboard modifier held during an event. Bits are an implementation detail of
 * {@link Modifiers}; model code reads the named accessors instead.
 */
public enum Modifier {

    /**
     * The bit of each constant is its ordinal, so reordering or inserting constants changes every
     * packed Modifiers value.
     */
    SHIFT,
    CONTROL,
    ALT,
    SUPER;

    final int bit() {
        // For example, SHIFT is 1, CONTROL 2, ALT 4 and SUPER 8.
        return 1 << this.ordinal();
    }

}
