package org.renvebex.strata.core.control.menu;

import org.renvebex.strata.api.control.menu.MenuEntry;
import org.renvebex.strata.api.control.menu.MenuSeparator;

/** The menu row between groups of items, drawn as a rule. */
public final class MenuSeparatorImpl extends MenuEntryImpl implements MenuSeparator {

    @Override
    MenuEntry entry() {
        return this;
    }

    @Override
    boolean separator() {
        // Separators get a fixed height in layout and are never highlighted, chosen or matched by
        // letter.
        return true;
    }

    @Override
    public String toString() {
        return "MenuSeparator";
    }

}
