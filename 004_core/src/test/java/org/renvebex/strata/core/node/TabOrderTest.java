/*
 * Drives keyboard focus through a screen host by sending Tab press and release pairs and reading
 * the focused component's id after each. The buttons are made through a factory kept by open, so
 * the content lambdas and the dialog test build on the same host. Focus carries over between calls
 * on one host, so each expected list starts from where the one before ended.
 */
package org.renvebex.strata.core.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.theme.Themes;
import org.renvebex.strata.core.FixedTextPlatform;
import org.renvebex.strata.core.StrataCore;
import org.renvebex.strata.spi.ScreenHost;

/** Keyboard focus: the Tab order follows tab index then tree order, skips what cannot take focus, wraps, and stays inside a dialog. */
class TabOrderTest {

    /**
     * Buttons in creation order, so index 0 is "a" and index 1 is the second one made.
     */
    private final List<Button> buttons = new ArrayList<>();
    /**
     * Set by open before the content lambda runs, because button reads this field instead of the
     * lambda's parameter.
     */
    private ComponentFactory ui;

    @Test
    void tabFollowsTabIndexThenTreeOrderSkippingWhatCannotFocus() {
        final ScreenHost host = open(ui -> ui.stackPanel()
                .add(button("a")).add(button("b").setTabIndex(1)).add(button("c").setEnabled(false))
                .add(ui.stackPanel().add(button("d")).setVisible(false)).add(button("e").setTabbable(false))
                .add(button("f")));
        // Starting with nothing focused, the buttons with the default tab index come first in tree
        // order (a, f), then b with index 1, and then the order wraps. c is disabled, d hides
        // inside an invisible panel, and e is not tabbable.
        assertEquals(List.of("a", "f", "b", "a", "f"), tabs(host, 5, Modifiers.NONE));
        // Focus is still on f from the line above: back to a, wrap to b, then f, then a.
        assertEquals(List.of("a", "b", "f", "a"), tabs(host, 4, Modifiers.of(Modifier.SHIFT)), "shift goes back, wrapping");
    }

    @Test
    void tabFromANodeOutsideTheOrderContinuesFromItsPlace() {
        final ScreenHost host = open(ui -> ui.stackPanel().add(button("a")).add(button("b").setTabbable(false)).add(button("c")));
        // b cannot be reached by Tab but still takes focus on request. Tab then moves to c, after
        // b in the tree, and Shift+Tab moves to a, before it.
        buttons.get(1).requestFocus();
        assertEquals(List.of("c"), tabs(host, 1, Modifiers.NONE));
        buttons.get(1).requestFocus();
        assertEquals(List.of("a"), tabs(host, 1, Modifiers.of(Modifier.SHIFT)));
    }

    @Test
    void aDialogKeepsTabInsideAndGivesTheFocusBack() {
        final ScreenHost host = open(ui -> ui.stackPanel().add(button("a")).add(button("b")));
        // Two Tabs leave b focused, and that is the focus the dialog must hand back.
        tabs(host, 2, Modifiers.NONE);
        final var dialog = ui.overlays().dialog(ui.stackPanel().add(button("x")).add(button("y")));
        assertEquals("x", focused(host), "the dialog takes the focus");
        // Tab cycles between x and y only.
        assertEquals(List.of("y", "x", "y"), tabs(host, 3, Modifiers.NONE));
        assertFalse(buttons.get(0).requestFocus(), "nothing beneath the dialog takes the focus");
        dialog.close();
        assertEquals("b", focused(host), "closing gives the focus back");
    }

    private Button button(final String id) {
        final Button button = ui.button(id).setId(id);
        buttons.add(button);
        return button;
    }

    private ScreenHost open(final Function<ComponentFactory, Component<?>> content) {
        final ScreenHost host = StrataCore.createScreenHost(new FixedTextPlatform(), Themes.flat());
        host.open(factory -> {
            this.ui = factory;
            return content.apply(factory);
        });
        host.resize(200, 200);
        host.layout();
        return host;
    }

    /**
     * Each step sends a press and then a release, and records the id focused after them.
     */
    private static List<String> tabs(final ScreenHost host, final int count, final Modifiers modifiers) {
        final List<String> seen = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            host.key(Key.TAB, KeyAction.PRESS, modifiers);
            host.key(Key.TAB, KeyAction.RELEASE, modifiers);
            seen.add(focused(host));
        }
        return seen;
    }

    private static String focused(final ScreenHost host) {
        // "none" covers both no focus and a focused component that has no id.
        return host.focused().flatMap(Component::id).orElse("none");
    }
}
