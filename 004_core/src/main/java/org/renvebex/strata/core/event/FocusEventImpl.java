/*
 * Tells a target component about a focus change and carries the reason and the other component
 * involved, which may be absent.
 */
package org.renvebex.strata.core.event;

import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.input.FocusEvent;
import org.renvebex.strata.api.event.input.FocusReason;

/**
 * A default {@link FocusEvent}.
 */
public final class FocusEventImpl extends EventImpl implements FocusEvent {

    private final Component<?> other;

    private final FocusReason reason;

    public FocusEventImpl(Component<?> target, Component<?> other, FocusReason reason) {
        super(target);

        this.other = other;
        this.reason = reason;
    }

    /**
     * A null other, which the constructor accepts, comes back as an empty Optional.
     */
    public Optional<Component<?>> other() {
        return Optional.ofNullable(this.other);
    }

    public FocusReason reason() {
        return this.reason;
    }
}
