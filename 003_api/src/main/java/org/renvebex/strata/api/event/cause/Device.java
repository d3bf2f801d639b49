package org.renvebex.strata.api.event.cause;

/**
 * An enumeration of devices used for {@link Cause}.
 */
public enum Device {
    /**
     * The device that produced the input, read through the DEVICE cause key.
     */
    MOUSE,
    KEYBOARD,
    CONTROLLER,
    TOUCH,
    PEN,
    NARRATOR
}
