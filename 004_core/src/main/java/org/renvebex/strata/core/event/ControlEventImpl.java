/*
 * Base for control events: it adds to the shared event base a fixed control value that handlers
 * read through control().
 */
package org.renvebex.strata.core.event;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.control.ControlEvent;

/**
 * A base-class for {@link ControlEvent}s.
 */
public class ControlEventImpl<C> extends EventImpl implements ControlEvent<C> {

    private final C control;

    /**
     * Uses the target itself as the control, cast unchecked to C.
     */
    public ControlEventImpl(Component<?> target) {
        this(target, (C) target);
    }

    public ControlEventImpl(Component<?> target, C control) {
        super(target);

        this.control = control;
    }

    public final C control() {
        return this.control;
    }

}
