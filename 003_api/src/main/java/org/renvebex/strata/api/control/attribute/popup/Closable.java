/*
 * Declares a closable capability for event targets, with a CLOSE request event type and a CLOSED
 * report event type, each keyed by a string id.
 */
package org.renvebex.strata.api.control.attribute.popup;

import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ControlEvent;
import org.renvebex.strata.api.event.control.RequestEvent;

public interface Closable<S extends Closable<S>> extends EventTarget<S> {

    EventType<RequestEvent<Closable<?>>> CLOSE = EventType.request("closable.close");
    EventType<ControlEvent<Closable<?>>> CLOSED =  EventType.report("closable.closed");

    S close();
}
