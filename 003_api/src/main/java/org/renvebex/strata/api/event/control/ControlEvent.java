/*
 * Event tied to a control of type C, returned by control().
 */
package org.renvebex.strata.api.event.control;

import org.renvebex.strata.api.event.Event;

public interface ControlEvent<C> extends Event {

    C control();
}
