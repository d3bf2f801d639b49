package org.renvebex.strata.core.control.menu;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.control.menu.MenuEntry;
import org.renvebex.strata.api.input.KeyStroke;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.text.TextLine;

/**
 * The shared base of the menu entry kinds. An entry records its {@link #owner} — a
 * {@link MenuImpl}, or a {@link MenuBarImpl} for a title-row sub-menu link — and reports
 * state changes to it; an entry without owner reports nothing.
 */
public abstract class MenuEntryImpl {

    /** The owning menu or menu bar, or null. */
    private Object owner;

    TextLine span = TextLine.EMPTY;
    /**
     * Each variant starts as the same empty line until the entry is laid out.
     */
    TextLine disabledSpan = span;
    TextLine markedSpan = span; // mnemonic-underlined
    TextLine markedDisabledSpan = span;
    /**
     * -1 means the label has no mnemonic.
     */
    int mnemonic = -1;          // resolved accelerator code point, or -1
    int initial = -1;           // type-select initial, or -1
    TextLine shortcutSpan = TextLine.EMPTY;
    float shortcutWidth;
    final RectCache rowRect = new RectCache();
    final RectCache markRect = new RectCache();
    final Rings.Arrow arrow = new Rings.Arrow();

    MenuEntryImpl() {
    }

    /** The public entry this row backs. */
    abstract MenuEntry entry();

    /** The label, or {@link Text#empty()} for rows that show none (separators). */
    Text label() {
        return Text.empty();
    }

    /** The explicit shortcut hint, or {@link Text#empty()} for none. */
    Text hint() {
        return Text.empty();
    }

    /** The stroke this row shows in its shortcut column, or {@code null} to show none. */
    KeyStroke stroke() {
        final Command shown = this.shownCommand();
        // An explicit hint takes precedence; the command's shortcut shows only when no hint is
        // set.
        return shown != null && this.hint().isEmpty() ? shown.shortcut() : null;
    }

    /** The command this row shows, or {@code null} for a command-less row. */
    Command shownCommand() {
        return null;
    }

    /** Whether the entry can be selected. */
    boolean usable() {
        return false;
    }

    boolean checked() {
        return false;
    }

    boolean separator() {
        return false;
    }

    MenuImpl submenu() {
        return null;
    }

    Object owner() {
        return this.owner;
    }

    void setOwner(final Object owner) {
        // Clearing to null always works, but moving to a new owner needs a clear first.
        if (owner != null && this.owner != null) {
            throw new IllegalArgumentException(this.entry() + " is already in a menu or a menu bar");
        }
        this.owner = owner;
    }

    /** Reports a state change to the owner, if any. */
    void changed() {
        // Owners of any other type, and null, get no report.
        if (this.owner instanceof final MenuImpl menu) {
            menu.entryChanged(this);
        } else if (this.owner instanceof final MenuBarImpl bar) {
            bar.entryChanged(this);
        }
    }

    static MenuEntryImpl of(final MenuEntry entry) {
        // Only this package's entry implementations are accepted.
        if (entry instanceof final MenuEntryImpl impl) {
            return impl;
        }

        throw new IllegalArgumentException(entry + " is not a Strata menu entry");
    }
}
