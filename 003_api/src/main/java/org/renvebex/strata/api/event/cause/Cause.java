package org.renvebex.strata.api.event.cause;

import java.util.List;
import java.util.Optional;

/**
 * Causal lineage of an event.
 */
public interface Cause {

    /**
     * Empty when nothing has been pushed onto the cause.
     */
    Optional<Object> root();

    <T> Optional<T> first(Class<T> type);

    <T> List<T> all(Class<T> type);

    List<Object> all();

    <V> Optional<V> context(CauseKey<V> key);

    // Falls back to Origin.CODE when no origin was recorded.
    default Origin origin() {
        // Never empty, so callers can switch on the result without a null check.
        return this.context(CauseKeys.ORIGIN).orElse(Origin.CODE);
    }
}
