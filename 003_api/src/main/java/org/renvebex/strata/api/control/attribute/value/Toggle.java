/*
 * Two-state selection capability: isSelected reads the state, setSelected writes it, and toggle is
 * a separate no-argument operation. TOGGLE and TOGGLED carry Boolean values.
 */
package org.renvebex.strata.api.control.attribute.value;

import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;

public interface Toggle<S extends Toggle<S>> extends EventTarget<S> {

    EventType<ValueRequestEvent<Toggle<?>, Boolean>> TOGGLE = EventType.valueRequest("toggle.toggle");
    EventType<ValueEvent<Toggle<?>, Boolean>> TOGGLED = EventType.valueReport("toggle.toggled");

    /**
     * Binds the boolean state to its accessors and to the TOGGLED report type.
     */
    PropertyKey<Toggle<?>, Boolean> SELECTED = PropertyKey.of("toggle.selected", Toggle::isSelected, Toggle::setSelected, TOGGLED);

    boolean isSelected();

    S setSelected(final boolean selected);

    S toggle();
}
