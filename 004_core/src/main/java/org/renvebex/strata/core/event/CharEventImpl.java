/*
 * Carries one typed character, as an int code point, and the modifier state to a target component;
 * both are fixed at construction and dispatched through the shared event base.
 */
package org.renvebex.strata.core.event;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.input.CharEvent;
import org.renvebex.strata.api.input.Modifiers;

/**
 * A {@link CharEvent}.
 */
public final class CharEventImpl extends EventImpl implements CharEvent {

    private final int codePoint;

    private final Modifiers modifiers;

    public CharEventImpl(Component<?> target, int codePoint, Modifiers modifiers) {
        super(target);

        this.codePoint = codePoint;
        this.modifiers = modifiers;
    }

    @Override
    public int codePoint() {
        return this.codePoint;
    }

    @Override
    public Modifiers modifiers() {
        return this.modifiers;
    }
}
