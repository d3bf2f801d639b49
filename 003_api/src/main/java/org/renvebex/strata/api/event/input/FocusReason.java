/*
 * Reasons a FocusEvent can report for a focus change.
 */
package org.renvebex.strata.api.event.input;

public enum FocusReason {
    POINTER,
    KEYBOARD,
    CODE,
    ACTIVATION
}
