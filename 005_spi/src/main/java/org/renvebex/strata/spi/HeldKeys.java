package org.renvebex.strata.spi;

import java.util.EnumSet;
import java.util.Set;

import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;

/**
 * The held key set a backend consults to classify key repeat. Backends feed presses and releases in order and read
 * back whether a press was a first down or a repeat. Not thread safe.
 */
public final class HeldKeys {

    /**
     * An `EnumSet` holds each key at most once, so the result of `add` is what tells a first press
     * from a repeat.
     */
    private final Set<Key> held = EnumSet.noneOf(Key.class);

    /**
     * Records a press and answers whether it is the first down or a repeat of a key already held.
     *
     * @param key The pressed key.
     * @return The first down or a repeat.
     */
    public KeyAction press(final Key key) {
        // A second press with no release in between returns REPEAT, so a missed release makes
        // every later press of that key a repeat.
        return this.held.add(key) ? KeyAction.PRESS : KeyAction.REPEAT;
    }

    /**
     * Records a release.
     *
     * @param key The released key.
     */
    public void release(final Key key) {
        // Releasing a key that is not held does nothing.
        this.held.remove(key);
    }

    /**
     * Whether the key is currently recorded as held.
     *
     * @param key The key.
     * @return Whether it is held.
     */
    public boolean isHeld(final Key key) {
        return this.held.contains(key);
    }

    /**
     * Forgets every held key.
     */
    public void clear() {
        // Clearing lets the next press of any key count as a first down, for example after focus
        // is lost while keys are held.
        this.held.clear();
    }

}
