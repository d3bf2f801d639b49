/*
 * Carries a change of modifier state to a target component.
 */
package org.renvebex.strata.core.event;

import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.input.ModifiersEvent;
import org.renvebex.strata.api.input.Modifiers;

/**
 * A default {@link ModifiersEvent}.
 */
public final class ModifiersEventImpl extends EventImpl implements ModifiersEvent {

    private final Modifiers modifiers;

    public ModifiersEventImpl(Component<?> target, Modifiers modifiers) {
        super(target);

        // A null modifiers value fails here, at construction, not later when a handler reads it.
        this.modifiers = Objects.requireNonNull(modifiers, "modifiers");
    }

    public Modifiers modifiers() {
        return this.modifiers;
    }
}
