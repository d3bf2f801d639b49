package org.renvebex.strata.core.input;

import org.renvebex.strata.api.input.MouseButton;

/**
 * Counts multi-click sequences on press: the second and third quick clicks on the same target with the same
 * button, close in time and space, continue a sequence; anything else starts over.
 */
public final class ClickCounter {

    /**
     * Clicks further apart than this start a new sequence.
     */
    public static final long MULTI_CLICK_MILLIS = 500;
    /**
     * Clicks further apart than this (in pixels, per axis) start a new sequence.
     */
    public static final float MULTI_CLICK_DISTANCE = 4f;
    /**
     * The largest count a sequence can reach.
     */
    public static final int MAX_CLICKS = 3;

    private Object lastTarget;
    private MouseButton lastButton;
    private long lastTime;
    private float lastX;
    private float lastY;
    private int count;

    /**
     * Registers a press and returns the current sequence count, 1 (single) through
     * {@link #MAX_CLICKS}.
     *
     * @param target     what is pressed
     * @param button     the button pressed (only the same button continues a sequence)
     * @param x          the pointer x at the press
     * @param y          the pointer y at the press
     * @param timeMillis when the press happened, in milliseconds
     * @return the count for this press
     */
    public int press(Object target, MouseButton button, float x, float y, long timeMillis) {
        // A sequence continues only from a live count below the cap, so the press after the third
        // restarts at 1 rather than reaching 4; targets compare by identity, not equals.
        var continues = count > 0
                && count < MAX_CLICKS
                && target == lastTarget
                && button == lastButton
                && timeMillis - lastTime <= MULTI_CLICK_MILLIS
                && Math.abs(x - lastX) <= MULTI_CLICK_DISTANCE
                && Math.abs(y - lastY) <= MULTI_CLICK_DISTANCE;
        // With no prior press, count is 0 and the first condition fails, so the first press after
        // construction or reset is always 1.
        count = continues ? count + 1 : 1;
        lastTarget = target;
        lastButton = button;
        // The window is measured from the previous press, not the first of the sequence, so
        // presses at 0, 450 and 900 ms count 1, 2, 3.
        lastTime = timeMillis;
        lastX = x;
        lastY = y;
        return count;
    }

    /**
     * The most recent count: 0 before any press or after {@link #reset()}.
     *
     * @return the count
     */
    public int current() {
        return count;
    }

    /**
     * Forgets the sequence.
     */
    public void reset() {
        // Zeroing the count alone is enough to break any sequence; clearing target and button also
        // drops the reference to the last target.
        count = 0;
        lastTarget = null;
        lastButton = null;
    }
}
