/*
 * Holds one menu row's text, shortcut hint, enabled flag, action and optional command. The setters
 * for anything shown call changed(), while setAction does not. Whether the row counts as usable
 * depends on both the flag and the command's enabled state.
 */
package org.renvebex.strata.core.control.menu;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.control.menu.MenuEntry;
import org.renvebex.strata.api.control.menu.MenuItem;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.core.control.Commands;

/** A plain menu row - text, a key hint, and an action. */
public final class MenuItemImpl extends MenuEntryImpl implements MenuItem {

    private Text text;
    private Text shortcut;
    private boolean enabled;
    private Runnable action;
    /**
     * When set, it supplies the row's text and gates usable().
     */
    private Command.Action command;

    public MenuItemImpl(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.shortcut = Text.empty();
        this.enabled = true;
        // A no-op default lets the menu run action() without a null check.
        this.action = () -> {};
    }

    @Override
    MenuEntry entry() {
        return this;
    }

    @Override
    Text label() {
        return this.text;
    }

    @Override
    Text hint() {
        return this.shortcut;
    }

    @Override
    Command shownCommand() {
        return this.command;
    }

    @Override
    boolean usable() {
        // Usable only when enabled and the command, if any, is enabled too.
        return this.enabled && (this.command == null || Commands.isEnabled(this.command));
    }

    public Text text() {
        return this.text;
    }

    @Override
    public MenuItem setText(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.changed();
        return this;
    }

    public Text shortcut() {
        return this.shortcut;
    }

    @Override
    public MenuItem setShortcut(final Text shortcut) {
        this.shortcut = Objects.requireNonNull(shortcut, "shortcut");
        this.changed();
        return this;
    }

    public boolean isEnabled() {
        // Reports usable(), so a disabled command gives false even after setEnabled(true).
        return this.usable();
    }

    @Override
    public MenuItem setEnabled(final boolean enabled) {
        this.enabled = enabled;
        this.changed();
        return this;
    }

    public Runnable action() {
        return this.action;
    }

    @Override
    public MenuItem setAction(final Runnable action) {
        this.action = Objects.requireNonNull(action, "action");
        return this;
    }

    public Optional<Command.Action> command() {
        return Optional.ofNullable(this.command);
    }

    @Override
    public MenuItem setCommand(final Command.Action command) {
        // Setting a command replaces the text with the command's; clearing it to null keeps the
        // current text.
        this.command = command;
        if (command != null) {
            this.text = command.text();
        }
        this.changed();
        return this;
    }

    @Override
    public String toString() {
        return "MenuItem[" + this.text.plain() + "]";
    }

}
