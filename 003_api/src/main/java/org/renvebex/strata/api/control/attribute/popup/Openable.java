/*
 * Adds opening to the close capability: isOpen reports the state, open returns the self type S,
 * and OPEN and OPENED mirror the close event pair.
 */
package org.renvebex.strata.api.control.attribute.popup;

import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ControlEvent;
import org.renvebex.strata.api.event.control.RequestEvent;

public interface Openable<S extends Openable<S>> extends Closable<S> {
    
    EventType<RequestEvent<Openable<?>>> OPEN = EventType.request("openable.open");
    EventType<ControlEvent<Openable<?>>> OPENED =  EventType.report("openable.opened");

    boolean isOpen();

    S open();
}
