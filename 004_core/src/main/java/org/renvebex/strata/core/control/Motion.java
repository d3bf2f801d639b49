package org.renvebex.strata.core.control;

import java.util.Objects;

import org.renvebex.strata.api.animation.Animation;
import org.renvebex.strata.api.animation.Animator;
import org.renvebex.strata.api.animation.Easing;
import org.renvebex.strata.api.theme.Theme;

/**
 * One animated property as a control's primitive: while a move runs, {@link #destination} answers
 * the value it is moving toward; a new move stops the running one first.
 */
public final class Motion {

    /** Writes the animated value; keeps the primitive free of any one control's property. */
    @FunctionalInterface
    public interface Setter {

        void set(float value);
    }

    private final Setter setter;
    private float destination;
    private Animation running;

    public Motion(Setter setter) {
        this.setter = Objects.requireNonNull(setter, "setter");
    }

    /** The theme key's duration, clamped non-negative; a missing or negative key animates nothing. */
    public static long millis(Theme theme, String key) {
        // The theme metric is truncated toward zero: 150.9 gives 150 ms.
        return Math.max(0, (long) theme.metricOr(key, 0));
    }

    public boolean isMoving() {
        return this.running != null && this.running.isRunning();
    }

    /** The eventual value: the running destination, or the resting {@code current}. */
    public float destination(float current) {
        return isMoving() ? this.destination : current;
    }

    /**
     * Stops any running move and animates from {@code from} to {@code to}; without an animator,
     * with a non-positive duration, or when the two are equal, sets {@code to} at once.
     */
    public void move(Animator animator, long millis, float from, float to) {
        stop();
        // Set before the instant case too, so destination stays right if a move happens while
        // running.
        this.destination = to;
        if (animator == null || millis <= 0 || from == to) {
            this.setter.set(to);
            return;
        }
        this.running =
                animator.run(
                        millis,
                        Easing.EASE_OUT,
                        t -> this.setter.set(t >= 1 ? to : from + (to - from) * (float) t));
    }

    /** Cancels a running move, leaving the value where it is. */
    public void stop() {
        Animation current = this.running;
        // Cleared before close so a callback from close sees no running move.
        this.running = null;
        if (current != null) {
            current.close();
        }
    }
}
