package org.renvebex.strata.api.event.component;

import org.renvebex.strata.api.event.Event;

/**
 * Represents an event within the component's lifecycle process.
 */
public interface LifecycleEvent extends Event {
}
