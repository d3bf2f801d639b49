/*
 * Marks a division between navigation entries and holds no state of its own; it only supplies
 * asEntry and a fixed string form.
 */
package org.renvebex.strata.core.control.pane;

import org.renvebex.strata.api.control.pane.NavigationEntry;
import org.renvebex.strata.api.control.pane.NavigationSeparator;

/** A separator between navigation entries. */
public final class NavigationSeparatorImpl extends NavigationEntryImpl implements NavigationSeparator {

    @Override
    NavigationEntry asEntry() {
        return this;
    }

    @Override
    public String toString() {
        return "NavigationSeparator";
    }
}
