package org.renvebex.strata.api.event.cause;

/**
 * Frame of {@link Cause} data used to create a {@link Cause} instance.
 * Caused frames must be closed after processing.
 */
public interface CauseFrame extends AutoCloseable {

    /**
     * Returns this frame so pushes and puts can be chained.
     */
    CauseFrame push(Object object);

    <V> CauseFrame put(CauseKey<V> key, V value);

    /**
     * Narrows AutoCloseable.close to throw no checked exception, so frames fit try-with-resources
     * without a catch.
     */
    @Override
    void close();
}
