package org.renvebex.strata.core.control;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.text.HasText;
import org.renvebex.strata.api.control.attribute.value.Toggle;
import org.renvebex.strata.api.event.cause.CauseFrame;
import org.renvebex.strata.api.event.cause.CauseStack;
import org.renvebex.strata.core.node.Node;

/**
 * Bindings between commands and controls: a control following a command takes its text, enabled
 * state, and toggle state; running a command runs its action under a causes frame.
 */
public final class Commands {

    private Commands() {
    }

    /**
     * Makes {@code node} follow {@code command}'s presentation, or detaches it ({@code null}).
     * Requires a text-bearing control.
     */
    public static void follow(Node node, Command command) {
        if (command == null) {
            // Unbinding leaves the text and last bound values as they were; only the links end.
            node.unbind(Component.ENABLED);
            node.unbind(Toggle.SELECTED);
            return;
        }
        ((HasText) node.facade()).setText(command.text());
        node.bind(Component.ENABLED, command.enabled());
        if (command instanceof Command.Toggle toggle) {
            node.bind(Toggle.SELECTED, toggle.selected());
        } else {
            node.unbind(Toggle.SELECTED);
        }
    }

    public static boolean isEnabled(Command command) {
        // A null enabled value counts as disabled.
        return Boolean.TRUE.equals(command.enabled().get());
    }

    /** Runs the command under an open causes frame; a disabled or null command does nothing. */
    public static void run(CauseStack causes, Command command) {
        if (command == null || !isEnabled(command)) {
            return;
        }
        // The frame closes even when the action throws.
        try (CauseFrame frame = causes.pushFrame().push(command)) {
            switch (command) {
                // run() supplies the Runnable, which is then invoked.
                case Command.Action action -> action.run().run();
                // Flips the selection, treating null as false.
                case Command.Toggle toggle -> toggle.selected().set(!Boolean.TRUE.equals(toggle.selected().get()));
            }
        }
    }
}
