package org.renvebex.strata.api.control.menu;

import java.util.Optional;

import org.renvebex.strata.api.component.Enableable;
import org.renvebex.strata.api.control.attribute.text.HasText;

/**
 * A two-state menu item that, unlike a check item, is mutually exclusive with the other {@linkplain #group()
 * radio items} sharing the same group.
 */
public non-sealed interface RadioMenuItem extends MenuEntry, HasText<RadioMenuItem>, HasShortcut<RadioMenuItem>,
        Enableable<RadioMenuItem> {

    boolean isSelected();

    // Selection is exclusive only among items sharing the same group.
    RadioMenuItem setSelected(boolean selected);

    // Empty when the item belongs to no group; items are grouped by this object.
    Optional<Object> group();

    RadioMenuItem setGroup(Object group);

    @Override
    RadioMenuItem setEnabled(boolean enabled);

    // Run when the item is activated.
    Runnable action();

    RadioMenuItem setAction(Runnable action);
}
