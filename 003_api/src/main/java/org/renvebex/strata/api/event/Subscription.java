package org.renvebex.strata.api.event;

/**
 * A handle to an {@link EventHandler} registered via {@link EventTarget#subscribe}, whose
 * registration may be removed.
 *
 * <p>Closing a {@link Subscription} unsubscribes it.
 */
@FunctionalInterface
public interface Subscription extends AutoCloseable {

    /**
     * Removes this subscription's registered handler.
     */
    void unsubscribe();

    @Override
    default void close() {
        // Lets a subscription be used in try-with-resources, unsubscribing on exit; no checked
        // exception is declared.
        this.unsubscribe();
    }

}
