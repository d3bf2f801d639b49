/*
 * Declares a menu entry with a checked state, read by isSelected and written by setSelected. Its
 * command type is Command.Toggle, and its action is a Consumer of Boolean rather than a plain
 * Runnable.
 */
package org.renvebex.strata.api.control.menu;

import java.util.function.Consumer;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.component.Enableable;
import org.renvebex.strata.api.control.attribute.command.HasCommand;
import org.renvebex.strata.api.control.attribute.text.HasText;

/** A menu item that can be checked or unchecked. */
public non-sealed interface CheckMenuItem extends MenuEntry, HasText<CheckMenuItem>, HasShortcut<CheckMenuItem>,
        Enableable<CheckMenuItem>, HasCommand<Command.Toggle, CheckMenuItem> {

    boolean isSelected();

    CheckMenuItem setSelected(boolean selected);

    @Override
    boolean isEnabled();

    @Override
    CheckMenuItem setEnabled(boolean enabled);

    Consumer<Boolean> action();

    CheckMenuItem setAction(Consumer<Boolean> action);
}
