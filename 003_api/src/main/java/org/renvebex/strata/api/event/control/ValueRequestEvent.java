/*
 * Request event whose value of type V handlers can read and replace through setValue.
 */
package org.renvebex.strata.api.event.control;

public interface ValueRequestEvent<C, V> extends RequestEvent<C> {

    V value();

    void setValue(final V value);
}
