/*
 * Backs a menu entry that holds an optional nested MenuImpl and keeps that menu's parent or
 * menu-bar link in step with whatever owns this entry. setMenu converts the argument with
 * MenuImpl.of, validates it with check, detaches and closes the old menu with unlink, and attaches
 * the new one with link. The holder is read from owner() once, so the checks and the linking use
 * the same holder. Disabling the entry closes its submenu.
 */
package org.renvebex.strata.core.control.menu;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.control.menu.Menu;
import org.renvebex.strata.api.control.menu.MenuEntry;
import org.renvebex.strata.api.control.menu.SubmenuItem;
import org.renvebex.strata.api.text.Text;

/**
 * The backing of a {@link SubmenuItem}, an entry holding a nested {@link MenuImpl}.
 */
public final class SubmenuItemImpl extends MenuEntryImpl implements SubmenuItem {

    private Text text;
    private boolean enabled;
    private MenuImpl menu;

    public SubmenuItemImpl(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.enabled = true;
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
    boolean usable() {
        return this.enabled;
    }

    @Override
    MenuImpl submenu() {
        return this.menu;
    }

    public Text text() {
        return this.text;
    }

    @Override
    public SubmenuItem setText(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        changed();
        return this;
    }

    public Optional<Menu> menu() {
        return Optional.ofNullable(this.menu);
    }

    @Override
    public SubmenuItem setMenu(final Menu menu) {
        // A null argument clears the submenu, and any other Menu is resolved to its MenuImpl
        // backing.
        final MenuImpl next = menu == null ? null : MenuImpl.of(menu);
        // The comparison is by identity, so setting the current menu again does not close, unlink
        // or relink it, and sends no change.
        if (next == this.menu) {
            return this;
        }

        final Object holder = owner();
        // check runs before unlink. If it throws, the old menu stays attached and the field keeps
        // its old value.
        check(next, holder);
        unlink();
        this.menu = next;
        link(holder);
        changed();
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public SubmenuItem setEnabled(final boolean enabled) {
        this.enabled = enabled;
        // Disabling closes an open submenu. Enabling does not reopen it.
        if (!enabled && this.menu != null) {
            this.menu.close();
        }
        changed();
        return this;
    }

    /** Rejects a menu that cannot be held, or that would make the hierarchy a loop. */
    void check(final MenuImpl next, final Object holder) {
        // An entry with no owner, or a cleared menu, skips every check. An unowned entry therefore
        // accepts a menu that is not free, and nothing checks it again when the entry later gets
        // an owner.
        if (next == null || holder == null) {
            return;
        }
        if (!next.isFree()) {
            throw new IllegalArgumentException(next + " is already a submenu, in a menu bar or held by a drop-down button");
        }
        // The loop check runs only under a parent menu. With a menu-bar holder, only the isFree
        // test applies.
        if (holder instanceof MenuImpl parent) {
            parent.checkNotAbove(next);
        }
    }

    /** Joins the held menu to the given holder, as its parent menu or its menu bar. */
    void link(final Object holder) {
        if (this.menu == null) {
            return;
        }
        // Any other kind of holder leaves the menu with neither a parent nor a bar.
        if (holder instanceof MenuImpl parent) {
            this.menu.setParent(parent);
        } else if (holder instanceof MenuBarImpl bar) {
            this.menu.setBar(bar);
        }
    }

    /** Closes the held menu and detaches it from its parent menu and menu bar. */
    void unlink() {
        if (this.menu == null) {
            return;
        }
        // The menu is closed before both links are cleared.
        this.menu.close();
        this.menu.setParent(null);
        this.menu.setBar(null);
    }

    @Override
    public String toString() {
        return "SubmenuItem[" + this.text.plain() + "]";
    }
}
