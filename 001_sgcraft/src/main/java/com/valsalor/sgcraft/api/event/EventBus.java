package com.valsalor.sgcraft.api.event;

import java.util.function.Consumer;

/// SGCraft's own events. Listeners run on the server thread, in the order they registered; a listener for a type
/// also hears its subtypes.
public interface EventBus {

    <E> Registration register(Class<E> type, Consumer<? super E> listener);

    /// Hands the event to every listener of its type and returns it, so the caller can read what they changed.
    <E> E post(E event);

    /// A registered listener.
    interface Registration {

        /// Stops the listener hearing further events; later calls do nothing.
        void unregister();
    }
}
