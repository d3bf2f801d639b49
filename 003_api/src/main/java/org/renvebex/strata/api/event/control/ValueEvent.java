/*
 * Control event reporting a value of type V together with its previous value.
 */
package org.renvebex.strata.api.event.control;

public interface ValueEvent<C, V> extends ControlEvent<C> {

    V value();

    V previous();
}
