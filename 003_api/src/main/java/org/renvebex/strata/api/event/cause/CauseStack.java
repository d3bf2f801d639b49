package org.renvebex.strata.api.event.cause;

import java.util.Optional;

/**
 * Lifecycle of push and pop operations of a {@link Cause} data onto the internal stack.
 */
public interface CauseStack {

    /**
     * The returned frame must be closed, ideally with try-with-resources, so its data leaves the
     * stack.
     */
    CauseFrame pushFrame();

    Cause current();

    <V> Optional<V> context(CauseKey<V> key);

    // Falls back to Origin.CODE when no origin was recorded.
    default Origin origin() {
        // Same fallback as Cause.origin, so both report Origin.CODE when no origin is present.
        return this.context(CauseKeys.ORIGIN).orElse(Origin.CODE);
    }
}
