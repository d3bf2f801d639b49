package org.renvebex.strata.api.state;

/**
 * A source whose value can also be set.
 *
 * @param <T> the value type
 */
public interface State<T> extends Source<T> {

    /**
     * Sets the value.
     *
     * @param value the new value
     */
    void set(T value);
}
