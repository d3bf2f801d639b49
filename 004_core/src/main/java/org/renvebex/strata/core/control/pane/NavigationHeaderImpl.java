/*
 * A navigation tree label that holds only its text. setText calls changed(), which walks up
 * through the owning items and tells the NavigationViewImpl it reaches. A header with no owner
 * just updates its text.
 */
package org.renvebex.strata.core.control.pane;

import java.util.Objects;

import org.renvebex.strata.api.control.pane.NavigationEntry;
import org.renvebex.strata.api.control.pane.NavigationHeader;
import org.renvebex.strata.api.text.Text;

/**
 * The backing of a {@link NavigationHeader}, a text label in a navigation tree.
 */
public final class NavigationHeaderImpl extends NavigationEntryImpl implements NavigationHeader {

    private Text text;

    public NavigationHeaderImpl(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
    }

    public Text text() {
        return this.text;
    }

    @Override
    public NavigationHeader setText(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        changed();
        return this;
    }

    @Override
    NavigationEntry asEntry() {
        return this;
    }

    @Override
    public String toString() {
        // Uses the plain form of the text, so no styling appears.
        return "NavigationHeader[" + this.text.plain() + "]";
    }
}
