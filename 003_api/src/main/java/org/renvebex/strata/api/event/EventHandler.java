package org.renvebex.strata.api.event;

/**
 * A callback invoked when an {@link Event} is handled by a component it has been registered on.
 *
 * <p>Handlers are registered against an {@link EventType}.
 *
 * @param <E> the type of {@link Event} this handler receives
 */
@FunctionalInterface
public interface EventHandler<E extends Event> {

    /**
     * Handles the given event.
     */
    void handle(E event);

}
