/*
 * Tests the rules that decide whether a command may run and which command a key chord picks.
 * Matching goes through ShortcutsImpl.matches with the key, the modifiers held and the platform's
 * shortcut modifier, and running goes through Commands.run on a per-thread cause stack. The last
 * test builds a real node tree on a proxy platform to check scope search order and host-wide
 * lookups.
 */
package org.renvebex.strata.core.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyStroke;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.state.State;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.core.control.Commands;
import org.renvebex.strata.core.event.CauseStackImpl;
import org.renvebex.strata.core.layout.SpacerImpl;
import org.renvebex.strata.core.layout.StackPanelImpl;
import org.renvebex.strata.spi.Platform;

/** The rules behind commands and shortcuts: when a command is enabled and runs, and which one a chord picks. */
class ShortcutsTest {

    private static final Modifiers CONTROL = Modifiers.of(Modifier.CONTROL);

    /**
     * A mutable State whose value may be null, so tests can flip enabled and selection states and
     * try the unknown case.
     */
    private static final class Flag implements State<Boolean> {
        private Boolean value;

        Flag(final Boolean value) {
            this.value = value;
        }

        @Override
        public Boolean get() {
            return this.value;
        }

        @Override
        public void set(final Boolean value) {
            this.value = value;
        }
    }

    /**
     * Binds Key.S to the platform's shortcut modifier, which each matches call below resolves to
     * CONTROL or SUPER.
     */
    private static Command.Action save(final Runnable run) {
        return Command.of("Save", run).withShortcut(KeyStroke.shortcut(Key.S));
    }

    @Test
    void aChordMatchesOnlyItsExactResolvedModifiersWhileTheCommandIsEnabled() {
        final Flag enabled = new Flag(true);
        final Command command = save(() -> { }).withEnabled(enabled);

        // The arguments are the key, the modifiers held, and the modifier the platform uses for
        // shortcuts.
        assertTrue(ShortcutsImpl.matches(command, Key.S, CONTROL, Modifier.CONTROL));
        assertTrue(ShortcutsImpl.matches(command, Key.S, Modifiers.of(Modifier.SUPER), Modifier.SUPER),
            "the shortcut modifier is the platform's");
        assertFalse(ShortcutsImpl.matches(command, Key.S, Modifiers.NONE, Modifier.CONTROL));
        assertFalse(ShortcutsImpl.matches(command, Key.S, CONTROL.with(Modifier.SHIFT), Modifier.CONTROL),
            "an extra modifier held rejects the chord");
        assertFalse(ShortcutsImpl.matches(command, Key.D, CONTROL, Modifier.CONTROL));
        assertFalse(ShortcutsImpl.matches(Command.of("Bare", () -> { }), Key.S, CONTROL, Modifier.CONTROL),
            "a command without a shortcut never matches");
        enabled.set(false);
        assertFalse(ShortcutsImpl.matches(command, Key.S, CONTROL, Modifier.CONTROL));
        enabled.set(null);
        // enabled is now null, and Commands.isEnabled treats that as disabled rather than failing.
        assertFalse(Commands.isEnabled(command), "an unknown enabled value counts as disabled");
    }

    @Test
    void runningHonoursTheEnabledStateFlipsTogglesAndClosesTheCauseFrame() {
        final AtomicInteger runs = new AtomicInteger();
        final Flag enabled = new Flag(false);
        // All runs in this test share one cause stack, so a frame left open by one run would show
        // up in the later checks.
        final CauseStackImpl causes = CauseStackImpl.forThread();
        Commands.run(causes, save(runs::incrementAndGet).withEnabled(enabled));
        // A null command is accepted and ignored.
        Commands.run(causes, null);
        assertEquals(0, runs.get(), "a disabled or missing command does nothing");
        enabled.set(true);
        Commands.run(causes, save(runs::incrementAndGet).withEnabled(enabled));
        assertEquals(1, runs.get());

        final Flag selected = new Flag(null);
        // A toggle negates its selection, and a null selection becomes TRUE.
        Commands.run(causes, Command.toggle("Wrap", selected));
        assertEquals(Boolean.TRUE, selected.get(), "an unknown selection flips to true");

        final AtomicBoolean causeSeen = new AtomicBoolean();
        // The action must refer to itself from inside its own body, so it lives in an array that
        // is filled once Command.of returns.
        final Command.Action[] failing = new Command.Action[1];
        failing[0] = Command.of("Fail", () -> {
            // Records whether the running action sits in the current cause frame, since an
            // assertion failing inside the action would be swallowed by assertThrows.
            causeSeen.set(causes.current().all().contains(failing[0]));
            throw new IllegalStateException("boom");
        });
        assertThrows(IllegalStateException.class, () -> Commands.run(causes, failing[0]));
        assertTrue(causeSeen.get(), "the command is the cause while it runs");
        assertFalse(causes.current().all().contains(failing[0]), "the frame closed although the action threw");
    }

    @Test
    void theNearestScopeWinsThenTheEarliestRegistrationWhileHostWideOnesMatchApart() {
        // Every call on these metrics answers 0f.
        final Object metrics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TextMetrics.class},
            (proxy, method, args) -> 0f);
        // hashCode and equals behave by identity. textMetrics returns the metrics above, and every
        // other method returns Optional.empty().
        final Platform platform = (Platform) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {Platform.class}, (proxy, method, args) -> switch (method.getName()) {
                case "textMetrics" -> metrics;
                case "hashCode" -> 0;
                case "equals" -> proxy == args[0];
                default -> Optional.empty();
            });
        final ComponentFactoryImpl ui = new ComponentFactoryImpl(() -> null, platform);
        final ShortcutsImpl shortcuts = new ShortcutsImpl(ui);
        final SpacerImpl inner = new SpacerImpl(ui);
        final StackPanelImpl outer = new StackPanelImpl(ui, Orientation.VERTICAL);
        // Nesting inner under outer lets a search that starts at inner go on up to outer's scope.
        outer.add(inner);
        final Command atOuter = save(() -> { });
        final Command atInner = save(() -> { });
        final Command laterAtInner = save(() -> { });
        final Command hostWide = save(() -> { });
        shortcuts.add(outer, atOuter);
        // Only the first inner registration's subscription is kept, so it can be removed on its
        // own later.
        final Subscription first = shortcuts.add(inner, atInner);
        shortcuts.add(inner, laterAtInner);
        shortcuts.add(hostWide);

        // Both inner commands and the outer one match. The nearest scope, inner, wins, and within
        // it the earlier registration wins.
        assertSame(atInner, shortcuts.matchScoped(ui.nodeOf(inner), Key.S, CONTROL, Modifier.CONTROL));
        first.unsubscribe();
        assertSame(laterAtInner, shortcuts.matchScoped(ui.nodeOf(inner), Key.S, CONTROL, Modifier.CONTROL));
        assertSame(atOuter, shortcuts.matchScoped(ui.nodeOf(outer), Key.S, CONTROL, Modifier.CONTROL),
            "a scope below the target is not searched");
        // Host-wide commands are looked up apart from scoped ones, and matchHost answers null when
        // nothing matches.
        assertSame(hostWide, shortcuts.matchHost(Key.S, CONTROL, Modifier.CONTROL));
        assertNull(shortcuts.matchHost(Key.D, CONTROL, Modifier.CONTROL));
    }
}
