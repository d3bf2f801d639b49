/*
 * Snapshot event for a control of type C; it does not extend ControlEvent.
 */
package org.renvebex.strata.api.event.control;

import org.renvebex.strata.api.event.SnapshotEvent;

public interface RequestEvent<C> extends SnapshotEvent {

    C control();
}
