/*
 * Holds one tab's text, enabled flag and optional tooltip. Each setter stores its value and, while
 * the tab is linked to a bar, calls that bar's tabChanged so the matching view re-syncs. setBar
 * links the tab to at most one bar at a time.
 */
package org.renvebex.strata.core.control.pane;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.pane.Tab;
import org.renvebex.strata.api.text.Text;

/** The implementation of a {@link Tab}: the model a {@link TabBarImpl} shows. */
public final class TabImpl implements Tab {

    /**
     * Never null, because both the constructor and setText reject null.
     */
    private Text text;
    private boolean enabled;
    private Tooltip tooltip;
    private TabBarImpl bar;

    public TabImpl(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.enabled = true;
    }

    public Text text() {
        return this.text;
    }

    @Override
    public Tab setText(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.changed();
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public Tab setEnabled(final boolean enabled) {
        this.enabled = enabled;
        this.changed();
        return this;
    }

    /**
     * A null field means no tooltip and comes out as an empty Optional.
     */
    public Optional<Tooltip> tooltip() {
        return Optional.ofNullable(this.tooltip);
    }

    @Override
    public Tab clearTooltip() {
        this.tooltip = null;
        this.changed();
        return this;
    }

    @Override
    public Tab setTooltip(final Tooltip tooltip) {
        this.tooltip = Objects.requireNonNull(tooltip, "tooltip");
        this.changed();
        return this;
    }

    // --- wiring ---

    TabBarImpl bar() {
        return this.bar;
    }

    void setBar(final TabBarImpl bar) {
        // A tab must first be unlinked with null before joining any bar, even the same bar again;
        // otherwise this throws.
        if (bar != null && this.bar != null) {
            throw new IllegalArgumentException(this + " is already in a tab bar");
        }
        this.bar = bar;
    }

    /**
     * A tab outside any bar notifies no one; a new view reads the current values when it is built.
     */
    private void changed() {
        if (this.bar != null) {
            this.bar.tabChanged(this);
        }
    }

    @Override
    public String toString() {
        return "Tab[" + this.text.plain() + "]";
    }
}
