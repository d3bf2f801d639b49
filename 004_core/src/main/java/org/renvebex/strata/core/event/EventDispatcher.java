package org.renvebex.strata.core.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.renvebex.strata.api.event.Event;
import org.renvebex.strata.api.event.EventHandler;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.Subscription;

/**
 * The dispatch table of a single node: handlers grouped by the {@link EventType} they listen for, and ordered within each group so that dispatch
 * simply walks a flat array.
 */
public final class EventDispatcher {

    /** Handlers per type, kept sorted by priority; emptied types are removed rather than left behind. */
    private final Map<EventType<?>, Entry<?>[]> handlers = new HashMap<>();

// Subscribe

    /**
     * Adds a handler to the type.
     *
     * @return The subscription which removes it again.
     */
    public <E extends Event> Subscription subscribe(EventType<E> type, int priority, EventHandler<? super E> handler) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(handler, "handler");

        Entry<E> entry = new Entry<>(priority, handler);

        Entry<?>[] current = this.handlers.get(type);
        Entry<?>[] next;

        if (current == null) {
            next = new Entry[]{ entry };
        } else {
            // Inserting after equal priorities, so handlers keep the order they were added in.
            int at = current.length;
            // Walks back past higher priorities only. Equal ones stay before the new entry, so
            // with [0,5,5] adding 5 gives index 3.
            while (at > 0 && current[at - 1].priority > priority) {
                at--;
            }

            // A fresh array replaces the old one, so a fire already looping over the old array is
            // unaffected by this change.
            next = new Entry[current.length + 1];
            System.arraycopy(current, 0, next, 0, at);
            next[at] = entry;
            System.arraycopy(current, at, next, at + 1, current.length - at);
        }

        this.handlers.put(type, next);

        // Removing the identical entry rather than an equal one: the same handler can be subscribed twice, once unsubscribing must not cancel the other.
        return () -> remove(type, entry);
    }

// Dispatch

    /**
     * Runs every handler of the type against {@code event}, in priority order.
     */
    public <E extends Event> void fire(EventType<E> type, E event) {
        Entry<?>[] entries = this.handlers.get(type);

        if (entries == null) {
            return;
        }

        // Iterates the array current at fire time, so handlers subscribed or removed during
        // dispatch affect only later fires. Cancellation does not stop the remaining handlers.
        for (Entry<?> entry : entries) {
            ((Entry<E>) entry).handler.handle(event);
        }
    }

    /**
     * Whether the type has any handler.
     *
     * <p>The router takes snapshots only for nodes where this holds.</p>
     */
    public boolean hasHandlers(EventType<?> type) {
        // Correct only because remove deletes a type once its last handler goes.
        return this.handlers.containsKey(type);
    }

    /**
     * Removes every handler.
     */
    public void clear() {
        this.handlers.clear();
    }

// Internals

    private void remove(EventType<?> type, Entry<?> target) {
        Entry<?>[] current = this.handlers.get(type);

        // The type is absent after clear or a previous removal, so unsubscribing again does
        // nothing.
        if (current == null) {
            return;
        }

        List<Entry<?>> kept = new ArrayList<>(current.length);

        for (Entry<?> entry : current) {
            if (entry != target) {
                kept.add(entry);
            }
        }

        // The type is removed rather than kept with an empty array, so hasHandlers stays accurate.
        if (kept.isEmpty()) {
            this.handlers.remove(type);
        } else {
            this.handlers.put(type, kept.toArray(new Entry[0]));
        }
    }

// Sub-Classes

    private record Entry<E extends Event> (int priority, EventHandler<? super E> handler) { }

}
