/*
 * Holds the label, shortcut hint, selection, enabled flag, group key and action of one radio menu
 * entry, and hands the first four to the MenuEntryImpl base through its package-private accessors.
 * The setters for text, shortcut, selection and enabled state call changed(), but setGroup and
 * setAction do not. Selecting an item asks its owning MenuImpl, when there is one, to clear the
 * other items through clearGroupBut, and the package-private clear() and sameGroup() let code in
 * this package deselect an item and compare groups.
 */
package org.renvebex.strata.core.control.menu;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.control.menu.MenuEntry;
import org.renvebex.strata.api.control.menu.RadioMenuItem;
import org.renvebex.strata.api.text.Text;

/**
 * The backing of a {@link RadioMenuItem}, one of a group of which at most one is selected.
 */
public final class RadioMenuItemImpl extends MenuEntryImpl implements RadioMenuItem {

    private Text text;
    private Text shortcut;
    private boolean selected;
    private boolean enabled;
    /**
     * Null means the item has no group. Because sameGroup uses Objects.equals, two ungrouped items
     * count as being in the same group.
     */
    private Object group;
    private Runnable action;

    public RadioMenuItemImpl(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.shortcut = Text.empty();
        this.enabled = true;
        // A no-op default, so action() never yields null; setAction rejects null to keep it that
        // way.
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
    boolean usable() {
        return this.enabled;
    }

    @Override
    boolean checked() {
        return this.selected;
    }

    public Text text() {
        return this.text;
    }

    @Override
    public RadioMenuItem setText(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        changed();
        return this;
    }

    public Text shortcut() {
        return this.shortcut;
    }

    @Override
    public RadioMenuItem setShortcut(final Text shortcut) {
        this.shortcut = Objects.requireNonNull(shortcut, "shortcut");
        changed();
        return this;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public RadioMenuItem setSelected(final boolean selected) {
        this.selected = selected;
        // Peers are cleared only when the item is selected and its owner is a MenuImpl.
        // Deselecting an item, or selecting one that has no owner, leaves other items untouched.
        if (selected && owner() instanceof MenuImpl menu) {
            menu.clearGroupBut(this);
        }
        changed();
        return this;
    }

    /**
     * changed() fires only when the flag actually flips from true to false, so clearing an item
     * that is already unselected sends no notification.
     */
    void clear() {
        if (this.selected) {
            this.selected = false;
            changed();
        }
    }

    public Optional<Object> group() {
        return Optional.ofNullable(this.group);
    }

    /**
     * A new group does not call changed() and does not re-check the selection, so two selected
     * items that end up in one group both stay selected until one of them is selected again.
     */
    public RadioMenuItem setGroup(final Object group) {
        this.group = group;
        return this;
    }

    boolean sameGroup(final RadioMenuItemImpl other) {
        // If both groups are null the result is true. Groups that are equal but not the same
        // object also match, so two items given equal string keys share a group.
        return Objects.equals(this.group, other.group);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public RadioMenuItem setEnabled(final boolean enabled) {
        this.enabled = enabled;
        changed();
        return this;
    }

    public Runnable action() {
        return this.action;
    }

    public RadioMenuItem setAction(final Runnable action) {
        this.action = Objects.requireNonNull(action, "action");
        return this;
    }

    @Override
    public String toString() {
        return "RadioMenuItem[" + this.text.plain() + "]";
    }
}
