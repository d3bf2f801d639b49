package org.renvebex.strata.api.input;

/**
 * The press lifecycle of a key.
 */
public enum KeyAction {

    /**
     * The key was just pressed.
     */
    PRESS,
    /**
     * The key is held and repeats.
     */
    REPEAT,
    /**
     * The key was released.
     */
    RELEASE;

    /**
     * Whether the action reports the key as down: the press and its repeats.
     *
     * @return {@code true} for a press or a repeat
     */
    public boolean isDown() {
        // A repeat counts as down, so a held key reads as down on every repeat until its release.
        return this != RELEASE;
    }

}
