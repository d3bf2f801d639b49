package org.renvebex.strata.core.input;

import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.Modifiers;

/**
 * Repeats the latest press of one editing or navigation key while it is held: first after an initial
 * delay, then at a steady rate.
 */
public final class KeyRepeater {

    public static final long INITIAL_DELAY_MILLIS = 400;
    public static final long INTERVAL_MILLIS = 33;

    private Key key;
    private Modifiers modifiers = Modifiers.NONE;
    private long nextFire;

    /**
     * Whether a key repeats while held, only editing and navigation keys.
     *
     * @param key the key
     * @return true for editing and navigation keys
     */
    public static boolean isRepeatable(Key key) {
        return switch (key) {
            case LEFT, RIGHT, UP, DOWN, BACKSPACE, DELETE, HOME, END, PAGE_UP, PAGE_DOWN -> true;
            default -> false;
        };
    }

    /**
     * Applies a key action: a repeatable press makes the key the latest repeat, its release of that
     * same key stops it.
     *
     * @param key       the key
     * @param action    the key action
     * @param modifiers the held modifiers
     * @param nowMillis the current time, in milliseconds
     */
    public void onKey(Key key, KeyAction action, Modifiers modifiers, long nowMillis) {
        // A new repeatable press replaces the current one, even while another key is still down.
        if (action == KeyAction.PRESS && isRepeatable(key)) {
            this.key = key;
            this.modifiers = modifiers;
            nextFire = nowMillis + INITIAL_DELAY_MILLIS;
        } else if (action == KeyAction.RELEASE && key == this.key) {
            stop();
        }
    }

    /**
     * The latest repeat's modifiers, valid only while a key is set.
     *
     * @return the modifiers
     */
    public Modifiers modifiers() {
        return modifiers;
    }

    /**
     * Stops the repeats.
     */
    public void stop() {
        key = null;
        // Resetting modifiers keeps modifiers() from reporting a stopped repeat's state; nextFire
        // is left stale but hidden by nextFire().
        modifiers = Modifiers.NONE;
    }

    /**
     * Returns the key when a repeat is due, advancing the next fire time; null when stopped or
     * not yet due.
     *
     * @param nowMillis the current time, in milliseconds
     * @return the key to repeat now, or null
     */
    public Key poll(long nowMillis) {
        if (key == null || nowMillis < nextFire) {
            return null;
        }
        // Spaced from the poll time, so a late poll does not fire a burst of catch-up repeats.
        nextFire = nowMillis + INTERVAL_MILLIS;
        return key;
    }

    /**
     * The time of the next repeat: effectively forever while stopped.
     *
     * @return the next fire time, in milliseconds
     */
    public long nextFire() {
        return key == null ? Long.MAX_VALUE : nextFire;
    }
}
