package org.renvebex.strata.api.event;

/**
 * An {@link Event} that may be cancelled, suppressing its default behaviour.
 */
public interface Cancelable extends Event {

    /**
     * Cancels this event, suppressing any default behaviour.
     */
    void cancel();

    /**
     * Whether this event has been cancelled.
     */
    boolean isCancelled();

    /**
     * Consumes this event: suppresses its default behaviour and stops it propagating.
     */
    default void consume() {
        // Cancels first, then stops propagation, so isHandled is true by either test.
        this.cancel();
        this.stopPropagation();
    }

    /**
     * Whether this event has been handled — cancelled, or propagation stopped.
     */
    default boolean isHandled() {
        return this.isCancelled() || this.isPropagationStopped();
    }

}
