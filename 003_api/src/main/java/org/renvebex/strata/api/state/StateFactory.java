package org.renvebex.strata.api.state;

/**
 * Creates {@link State} containers.
 */
public interface StateFactory {

    <T> State<T> of(final T initial);
}
