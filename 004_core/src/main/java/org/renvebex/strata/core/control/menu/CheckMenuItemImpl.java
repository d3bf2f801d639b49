/*
 * Implements a checkable menu entry whose check state lives either in a local flag or, when a
 * toggle command is bound, in the command's selected property. Reads and writes of the state go to
 * whichever one is active. Binding a command also copies its text into the item. Unbinding
 * snapshots the command's state so the check mark survives. Enabled state combines the local flag
 * with the command's enablement. Label, shortcut, enabled and command changes call changed().
 */
package org.renvebex.strata.core.control.menu;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.control.menu.CheckMenuItem;
import org.renvebex.strata.api.control.menu.MenuEntry;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.core.control.Commands;

public final class CheckMenuItemImpl extends MenuEntryImpl implements CheckMenuItem {

    private Text text;
    private Text shortcut;
    private boolean selected;
    private boolean enabled;
    private Consumer<Boolean> action;
    private Command.Toggle command;

    public CheckMenuItemImpl(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.shortcut = Text.empty();
        this.enabled = true;
        // A default no-op action means action() never returns null; setAction also rejects null.
        this.action = selected -> { /* no-op until an action is set */ };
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
        // Usable only if locally enabled and, when a command is bound, that command is enabled
        // too.
        return this.enabled && (this.command == null || Commands.isEnabled(this.command));
    }

    @Override
    boolean checked() {
        return this.isSelected();
    }

    public Text text() {
        return this.text;
    }

    @Override
    public CheckMenuItem setText(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.changed();
        return this;
    }

    public Text shortcut() {
        return this.shortcut;
    }

    @Override
    public CheckMenuItem setShortcut(final Text shortcut) {
        this.shortcut = Objects.requireNonNull(shortcut, "shortcut");
        this.changed();
        return this;
    }

    public boolean isSelected() {
        // A null from the command's selected property counts as unchecked.
        return this.command != null ? Boolean.TRUE.equals(this.command.selected().get()) : this.selected;
    }

    @Override
    public CheckMenuItem setSelected(final boolean selected) {
        // While bound, the local flag is left alone; it is only refreshed from the command when
        // the command is removed.
        if (this.command != null) {
            this.command.selected().set(selected);
        } else {
            this.selected = selected;
        }
        return this;
    }

    public boolean isEnabled() {
        // Reports the combined state, so a disabled command makes this false even when
        // setEnabled(true) was called.
        return this.usable();
    }

    @Override
    public CheckMenuItem setEnabled(final boolean enabled) {
        this.enabled = enabled;
        this.changed();
        return this;
    }

    public Consumer<Boolean> action() {
        return this.action;
    }

    @Override
    public CheckMenuItem setAction(final Consumer<Boolean> action) {
        this.action = Objects.requireNonNull(action, "action");
        return this;
    }

    public Optional<Command.Toggle> command() {
        return Optional.ofNullable(this.command);
    }

    @Override
    public CheckMenuItem setCommand(final Command.Toggle command) {
        if (command == null && this.command != null) {
            // Snapshot the current value so losing the command does not reset the check state
            this.selected = this.isSelected();
        }
        this.command = command;
        if (command != null) {
            // The label follows the newly bound command; clearing the command keeps the last label
            // rather than restoring the earlier one.
            this.text = command.text();
        }
        this.changed();
        return this;
    }

    @Override
    public String toString() {
        return "CheckMenuItem[" + this.text.plain() + "]";
    }

}
