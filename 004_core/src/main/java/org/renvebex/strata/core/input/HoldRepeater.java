package org.renvebex.strata.core.input;

import java.util.Objects;

/**
 * Repeats a stored press action while its control is held: first after an initial delay, then at a
 * steady rate until stopped or superseded.
 */
public final class HoldRepeater {

    private Object owner;
    private Runnable action;
    private long nextFire;

    /**
     * Starts a repeating hold, replacing any current one.
     *
     * @param owner     the control the hold belongs to
     * @param action    what to repeat
     * @param nowMillis when the hold started, in milliseconds
     */
    public void start(Object owner, Runnable action, long nowMillis) {
        // Both are checked here because a null action would read as "nothing held" in poll and
        // nextFire while owner stays set.
        this.owner = Objects.requireNonNull(owner, "owner");
        this.action = Objects.requireNonNull(action, "action");
        // The first repeat comes 400 ms after the press, matching KeyRepeater's initial delay.
        nextFire = nowMillis + KeyRepeater.INITIAL_DELAY_MILLIS;
    }

    /**
     * Stops the hold, when it belongs to owner.
     *
     * @param owner the stopping control
     */
    public void stop(Object owner) {
        // Identity check so a control releasing late cannot cancel a hold another control has
        // since started; nextFire is left stale, but nextFire() hides it once action is null.
        if (this.owner == owner) {
            this.owner = null;
            action = null;
        }
    }

    /**
     * The control the hold belongs to, null when nothing is held.
     *
     * @return the owner
     */
    public Object owner() {
        return owner;
    }

    /**
     * Returns the action when it is due, advancing the next fire time; null when nothing is held or
     * not yet due.
     *
     * @param nowMillis the current time, in milliseconds
     * @return the action to perform now, or null
     */
    public Runnable poll(long nowMillis) {
        if (action == null || nowMillis < nextFire) {
            return null;
        }
        // Later repeats are spaced from the poll time, not the scheduled time, so a late poll
        // delays the following repeats instead of firing a burst to catch up.
        nextFire = nowMillis + 33L;
        return action;
    }

    /**
     * The time of the next repeat: effectively forever while nothing is held.
     *
     * @return the next fire time, in milliseconds
     */
    public long nextFire() {
        return action == null ? Long.MAX_VALUE : nextFire;
    }
}
