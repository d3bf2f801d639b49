package org.renvebex.strata.api.event;

import java.util.Objects;

import org.renvebex.strata.api.event.control.ControlEvent;
import org.renvebex.strata.api.event.control.RequestEvent;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;

/**
 * The type of an {@link Event}, used as the identity under which an
 * {@link EventHandler} is registered and an event is dispatched.
 *
 * <p>Each type is declared with the event class it produces and whether the event bubbles
 * up the event hierarchy. Equality is identity-based, so a type should be declared once and
 * reused everywhere that event is fired or handled.
 *
 * @param <E> the {@link Event} subtype this type produces
 */
public final class EventType<E extends Event> {

    private final String name;
    private final Class<E> eventClass;
    private final boolean bubbles;

    /**
     * Null names or classes fail at declaration, not on first dispatch.
     */
    private EventType(final String name, final Class<E> eventClass, final boolean bubbles) {
        this.name = Objects.requireNonNull(name, "name");
        this.eventClass = Objects.requireNonNull(eventClass, "eventClass");
        this.bubbles = bubbles;
    }

    /**
     * Creates a bubbling event type — it propagates up the event hierarchy to its ancestors.
     */
    public static <E extends Event> EventType<E> bubbling(final String name, final Class<E> eventClass) {
        return new EventType<>(name, eventClass, true);
    }

    /**
     * Creates a non-bubbling event type.
     */
    public static <E extends Event> EventType<E> direct(final String name, final Class<E> eventClass) {
        return new EventType<>(name, eventClass, false);
    }

    /**
     * Creates a bubbling request type.
     */
    @SuppressWarnings("unchecked")
    public static <C> EventType<RequestEvent<C>> request(final String name) {
        // Generic class tokens cannot be written directly, so the raw class is cast through
        // Class<?>; the type arguments exist only at compile time.
        return new EventType<>(name, (Class<RequestEvent<C>>) (Class<?>) RequestEvent.class, true);
    }

    /**
     * Creates a bubbling value-request type.
     */
    @SuppressWarnings("unchecked")
    public static <C, V> EventType<ValueRequestEvent<C, V>> valueRequest(final String name) {
        return new EventType<>(name, (Class<ValueRequestEvent<C, V>>) (Class<?>) ValueRequestEvent.class, true);
    }

    /**
     * Creates a bubbling report type.
     */
    @SuppressWarnings("unchecked")
    public static <C> EventType<ControlEvent<C>> report(final String name) {
        return new EventType<>(name, (Class<ControlEvent<C>>) (Class<?>) ControlEvent.class, true);
    }

    /**
     * Creates a bubbling value-report type.
     */
    @SuppressWarnings("unchecked")
    public static <C, V> EventType<ValueEvent<C, V>> valueReport(final String name) {
        // All four factory kinds bubble; use direct for a type that must stay at its target.
        return new EventType<>(name, (Class<ValueEvent<C, V>>) (Class<?>) ValueEvent.class, true);
    }

    /**
     * The name of this event type.
     */
    public String name() {
        return this.name;
    }

    /**
     * The {@link Event} subtype produced by this event type.
     */
    public Class<E> eventClass() {
        return this.eventClass;
    }

    /**
     * Whether events of this type bubble up the event hierarchy.
     */
    public boolean bubbles() {
        return this.bubbles;
    }

    @Override
    public boolean equals(final Object other) {
        // Identity equality: two types created with the same name are still different, so a
        // handler registered on one never sees events fired under the other.
        return this == other;
    }

    @Override
    public int hashCode() {
        // Matches the identity-based equals.
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "EventType[" + this.name + "]";
    }

}
