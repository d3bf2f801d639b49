/*
 * Keeps one list of entries, each pairing a command with an optional scope node; a null scope
 * means application-wide. add returns a subscription that removes its entry again. matchScoped
 * checks the starting node and then each ancestor against all entries, so a shortcut on the
 * nearest scope wins, while matchHost looks only at unscoped entries. Both return the first match
 * in registration order, and a command matches only with a shortcut, a matching stroke and enabled
 * state.
 */
package org.renvebex.strata.core.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.command.Shortcuts;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyStroke;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.core.control.Commands;

/**
 * Default {@link Shortcuts}: a registry of application-wide and component-scoped shortcuts. Disabled commands never match.
 */
final class ShortcutsImpl implements Shortcuts {

    private final ComponentFactoryImpl ui;
    /**
     * Kept in registration order: among matches at the same scope, the earliest registered wins.
     */
    private final List<Entry> entries;

    ShortcutsImpl(final ComponentFactoryImpl ui) {
        this.ui = ui;
        this.entries = new ArrayList<>();
    }

    public Subscription add(final Command command) {
        return this.register(null, Objects.requireNonNull(command, "command"));
    }

    public Subscription add(final Component<?> scope, final Command command) {
        // The scope is resolved to its node at registration and compared by identity later.
        return this.register(this.ui.nodeOf(Objects.requireNonNull(scope, "scope")),
                Objects.requireNonNull(command, "command"));
    }

    private Subscription register(final Node scope, final Command command) {
        final Entry entry = new Entry(scope, command);
        this.entries.add(entry);
        // Entry is a record, so removal uses equals; when the same scope and command are
        // registered twice, either subscription removes the first of them.
        return () -> this.entries.remove(entry);
    }

    /**
     * The enabled scoped command matching a chord, searching {@code from} and then each ancestor so nearer scopes win,
     * or null when nothing matches.
     */
    Command matchScoped(final Node from, final Key key, final Modifiers held, final Modifier shortcutModifier) {
        // Scans every entry once per level, so the cost grows with entry count times the depth of
        // from.
        for (Node node = from; node != null; node = node.parentNode()) {
            for (final Entry entry : this.entries) {
                if (entry.scope == node && matches(entry.command, key, held, shortcutModifier)) {
                    return entry.command;
                }
            }
        }
        return null;
    }

    /** The enabled application-wide command matching a chord, or null when nothing matches. */
    Command matchHost(final Key key, final Modifiers held, final Modifier shortcutModifier) {
        for (final Entry entry : this.entries) {
            if (entry.scope == null && matches(entry.command, key, held, shortcutModifier)) {
                return entry.command;
            }
        }
        return null;
    }

    static boolean matches(final Command command, final Key key, final Modifiers held, final Modifier shortcutModifier) {
        final KeyStroke stroke = command.shortcut();
        // A command without a shortcut never matches, and the enabled check runs only after the
        // stroke matches.
        return stroke != null && stroke.matches(key, held, shortcutModifier) && Commands.isEnabled(command);
    }

    private record Entry(Node scope, Command command) {}
}
