package org.renvebex.strata.api.control.menu;

/** A visual divider between groups of entries. */
public non-sealed interface MenuSeparator extends MenuEntry {
}
