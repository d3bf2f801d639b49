package org.renvebex.strata.api.input;

/**
 * A mouse button, platform buttons decoded to a fixed set of buttons.
 */
public enum MouseButton {

    LEFT,
    RIGHT,
    MIDDLE,
    /**
     * The button most mice label "back".
     */
    BACK,
    /**
     * The button most mice label "forward".
     */
    FORWARD,
    /**
     * Any platform button outside the named set lands here.
     */
    UNKNOWN

}
