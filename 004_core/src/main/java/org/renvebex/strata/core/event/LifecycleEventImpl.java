/*
 * A lifecycle event that adds nothing beyond the target component kept by the shared event base.
 */
package org.renvebex.strata.core.event;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.component.LifecycleEvent;

/**
 * A {@link LifecycleEvent}.
 */
public final class LifecycleEventImpl extends EventImpl implements LifecycleEvent {

    public LifecycleEventImpl(Component<?> target) {
        super(target);
    }
}
