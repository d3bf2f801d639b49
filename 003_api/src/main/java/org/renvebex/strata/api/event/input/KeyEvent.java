/*
 * Key input snapshot event with the key, its action and the modifiers. It can be checked against a
 * key under a modifier policy or against a KeyStroke.
 */
package org.renvebex.strata.api.event.input;

import org.renvebex.strata.api.event.SnapshotEvent;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.KeyStroke;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.input.ModifierPolicy;
import org.renvebex.strata.api.input.Modifiers;

public interface KeyEvent extends SnapshotEvent {

    Key key();

    KeyAction action();

    Modifiers modifiers();

    /**
     * True only when the action reports isDown(), the key equals the given one under ==, and the
     * policy matches the required modifiers against this event's modifiers. If the action is not
     * down, the other checks are skipped.
     */
    default boolean is(final Key key, final Modifiers required, final ModifierPolicy policy) {
        return this.action().isDown() &&
                this.key() == key &&
                policy.matches(required, this.modifiers());
    }

    boolean is(final KeyStroke stroke);

    Modifier shortcutModifier();
}
