/*
 * Numeric value capability with a double value between a minimum and a maximum, which are set
 * together through setRange. CHANGE and CHANGED are its event types, carrying Double values.
 */
package org.renvebex.strata.api.control.attribute.value;

import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;

public interface Ranged<S extends Ranged<S>> extends EventTarget<S> {

    EventType<ValueRequestEvent<Ranged<?>, Double>> CHANGE = EventType.valueRequest("ranged.change");
    EventType<ValueEvent<Ranged<?>, Double>> CHANGED = EventType.valueReport("ranged.changed");

    /**
     * The key passes the value boxed as Double and links it to the CHANGED report type.
     */
    PropertyKey<Ranged<?>, Double> VALUE = PropertyKey.of("ranged.value", Ranged::value, Ranged::setValue, Ranged.CHANGED);

    double value();

    S setValue(final double value);

    double min();

    double max();

    S setRange(final double min, final double max);
}
