/*
 * Declares a navigation entry with text, an icon, an enabled flag, a tooltip, a selectable flag,
 * an int badge, a page factory and nested child items with their own expanded flag. The inherited
 * icon, enabled and tooltip members are redeclared here with NavigationItem return types, so
 * chained calls keep this type.
 */
package org.renvebex.strata.api.control.pane;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Enableable;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.attribute.text.HasIcon;
import org.renvebex.strata.api.control.attribute.text.HasText;
import org.renvebex.strata.api.theme.SpriteId;

public non-sealed interface NavigationItem
        extends NavigationEntry, HasText<NavigationItem>, HasIcon<NavigationItem>, Enableable<NavigationItem>,
        HasTooltip<NavigationItem> {

    @Override
    NavigationItem setIcon(SpriteId icon);

    @Override
    NavigationItem clearIcon();

    @Override
    NavigationItem setIconSize(float width, float height);

    @Override
    boolean isEnabled();

    @Override
    NavigationItem setEnabled(boolean enabled);

    @Override
    Optional<Tooltip> tooltip();

    @Override
    NavigationItem setTooltip(Tooltip tooltip);

    boolean isSelectable();

    NavigationItem setSelectable(boolean selectable);

    int badge();

    NavigationItem setBadge(int badge);

    // The page is passed as a function from a ComponentFactory to a component rather than as a
    // finished component. Building the page is therefore left to whatever applies the function to
    // a factory.
    NavigationItem setPage(Function<ComponentFactory, ? extends Component<?>> page);

    // Child items turn the entries into a tree. Children are typed as NavigationItem, so headers
    // and separators cannot be nested under an item.
    List<NavigationItem> items();

    NavigationItem addItem(NavigationItem item);

    NavigationItem removeItem(NavigationItem item);

    boolean isExpanded();

    NavigationItem setExpanded(boolean expanded);
}
