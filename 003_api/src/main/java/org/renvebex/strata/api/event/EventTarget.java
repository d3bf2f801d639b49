package org.renvebex.strata.api.event;

/**
 * A contract for objects that register {@link EventHandler}s.
 *
 * @param <S> the type returned by fluent registration
 */
public interface EventTarget<S> {

    /**
     * Registers a handler for events of the given type dispatched to this component, at priority
     * {@code 0}.
     *
     * @param eventType the event type
     * @param handler the handler to register
     * @param <E> the type of {@link Event} handled
     * @return this, for chaining
     */
    default <E extends Event> S onEvent(final EventType<E> eventType, final EventHandler<? super E> handler) {
        // Priority 0 is the default; this overload returns the target for chaining and gives no
        // way to unregister.
        return this.onEvent(eventType, 0, handler);
    }

    /**
     * Registers a handler for events of the given type dispatched to this component.
     *
     * @param eventType the event type
     * @param priority the handler's priority
     * @param handler the handler to register
     * @param <E> the type of {@link Event} handled
     * @return this, for chaining
     */
    <E extends Event> S onEvent(EventType<E> eventType, int priority, EventHandler<? super E> handler);

    /**
     * Registers a handler for events of the given type dispatched to this component.
     *
     * @param eventType the event type
     * @param priority the handler's priority
     * @param handler the handler to register
     * @param <E> the type of {@link Event} handled
     * @return a {@link Subscription} for the registered handler
     */
    <E extends Event> Subscription subscribe(EventType<E> eventType, int priority, EventHandler<? super E> handler);

}
