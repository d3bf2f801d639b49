/*
 * Declares a plain activatable menu entry with text, a shortcut and an enabled flag. Its command
 * type is Command.Action and its action is a Runnable, unlike the Boolean consumer on check items.
 */
package org.renvebex.strata.api.control.menu;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.component.Enableable;
import org.renvebex.strata.api.control.attribute.command.HasCommand;
import org.renvebex.strata.api.control.attribute.text.HasText;

/** An ordinary activatable menu item, optionally showing a shortcut. */
public non-sealed interface MenuItem extends MenuEntry, HasText<MenuItem>, HasShortcut<MenuItem>, Enableable<MenuItem>,
        HasCommand<Command.Action, MenuItem> {

    @Override
    boolean isEnabled();

    @Override
    MenuItem setEnabled(boolean enabled);

    Runnable action();

    MenuItem setAction(Runnable action);
}
