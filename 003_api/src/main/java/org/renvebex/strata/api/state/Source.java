package org.renvebex.strata.api.state;

/**
 * A value that can be read, and watched or bound by components.
 *
 * @param <T> the value type
 */
@FunctionalInterface
public interface Source<T> {

    /**
     * The current value.
     *
     * @return the value
     */
    T get();
}
