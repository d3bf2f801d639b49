/*
 * Carries one key action with its modifiers to a target component, along with the modifier that
 * stands for shortcuts, and tests the event against key strokes.
 */
package org.renvebex.strata.core.event;

import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.KeyStroke;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.input.Modifiers;

/**
 * A {@link KeyEvent}.
 */
public final class KeyEventImpl extends EventImpl implements KeyEvent {

    private final Key key;

    private final KeyAction action;

    private final Modifiers modifiers;

    private final Modifier shortcutModifier;

    /**
     * Defaults the shortcut modifier to CONTROL; the five-argument form lets callers pick another.
     */
    public KeyEventImpl(Component<?> target, Key key, KeyAction action, Modifiers modifiers) {
        this(target, key, action, modifiers, Modifier.CONTROL);
    }

    public KeyEventImpl(Component<?> target, Key key, KeyAction action, Modifiers modifiers, Modifier shortcutModifier) {
        super(target);

        this.key = key;
        this.action = action;
        this.modifiers = modifiers;
        // Only the shortcut modifier is null-checked; key, action and modifiers are stored as
        // given.
        this.shortcutModifier = Objects.requireNonNull(shortcutModifier, "shortcutModifier");
    }

    @Override
    public Key key() {
        return this.key;
    }

    @Override
    public KeyAction action() {
        return this.action;
    }

    @Override
    public Modifiers modifiers() {
        return this.modifiers;
    }

    /**
     * Only an action that is down can match, so a release never matches any stroke; the stroke
     * then decides from key, modifiers and shortcut modifier.
     */
    public boolean is(KeyStroke stroke) {
        return this.action.isDown() && stroke.matches(this.key, this.modifiers, this.shortcutModifier);
    }

    // @formatter:off
    @Override public Modifier shortcutModifier() { return this.shortcutModifier; }
    // @formatter:on
}
