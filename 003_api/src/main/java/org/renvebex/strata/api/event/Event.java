package org.renvebex.strata.api.event;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.cause.Cause;
import org.renvebex.strata.api.event.cause.Origin;

/**
 * An event dispatched through the component event graph.
 *
 * <p>An event is dispatched to the {@link #target() target} component and may propagate along the
 * event hierarchy.
 */
public interface Event {

    /**
     * The component this event was dispatched to.
     */
    Component<?> target();

    /**
     * The component this event is currently being handled at, as it propagates along the event
     * hierarchy.
     */
    Component<?> current();

    /**
     * The {@link Cause} that produced this event.
     */
    Cause cause();

    /**
     * The {@link Origin} of this event.
     */
    Origin origin();

    /**
     * Stops this event from propagating any further along the event hierarchy.
     */
    void stopPropagation();

    /**
     * Whether propagation for this event has been stopped.
     */
    boolean isPropagationStopped();

}
