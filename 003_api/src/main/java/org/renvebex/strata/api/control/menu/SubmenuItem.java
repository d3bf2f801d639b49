package org.renvebex.strata.api.control.menu;

import java.util.Optional;

import org.renvebex.strata.api.component.Enableable;
import org.renvebex.strata.api.control.attribute.text.HasText;

/** A menu item that opens a nested {@link #menu() submenu}. */
public non-sealed interface SubmenuItem extends MenuEntry, HasText<SubmenuItem>, Enableable<SubmenuItem> {

    /** The submenu, if one has been attached. */
    Optional<Menu> menu();

    // Replaces any submenu previously attached.
    SubmenuItem setMenu(Menu menu);

    // Whether the item is enabled.
    @Override
    boolean isEnabled();

    @Override
    SubmenuItem setEnabled(boolean enabled);
}
