package org.renvebex.strata.core.node;

/**
 * Implemented by components that have one or more hot keys: {@link #hasMnemonic(int)} checks a key against them, and
 * {@link #activateMnemonic(int)} performs the component's own activation.
 */
public interface MnemonicTarget {

    /** Whether {@code keyCode} is one of this component's hot keys. */
    boolean hasMnemonic(int keyCode);

    /**
     * Called only for a key that hasMnemonic accepted.
     */
    void activateMnemonic(int keyCode);
}
