package com.valsalor.sgcraft.mod;

import com.valsalor.sgcraft.api.event.EventBus;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/// SGCraft's [EventBus]: listeners in registration order, each hearing the events of its type and subtypes. A
/// listener may unregister itself, or others, while an event is being handed round.
final class SGEventBus implements EventBus {

    /**
     * Copy-on-write: post walks a snapshot, so a listener added during post first hears the next
     * event, and one removed during post still hears the current event if it comes later in the
     * list.
     */
    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <E> Registration register(final Class<E> type, final Consumer<? super E> listener) {
        final Listener<E> entry = new Listener<>(Objects.requireNonNull(type, "type"), Objects.requireNonNull(listener, "listener"));
        this.listeners.add(entry);
        // Removes the first entry equal to this one. Records compare by type and consumer, so the
        // same consumer registered twice for one type makes two equal entries.
        return () -> this.listeners.remove(entry);
    }

    @Override
    public <E> E post(final E event) {
        for (final Listener<?> listener : this.listeners) {
            listener.offer(event);
        }
        return event;
    }

    private record Listener<E>(Class<E> type, Consumer<? super E> consumer) {

        void offer(final Object event) {
            if (this.type.isInstance(event)) {
                this.consumer.accept(this.type.cast(event));
            }
        }
    }
}
