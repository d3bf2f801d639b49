/*
 * Declares a horizontal strip of top-level menus. Entries are added and listed as SubmenuItem, and
 * a title-plus-Menu overload creates one from a Text or String. Selection comes from
 * SingleSelection, which is parameterized with Menu. So selected, selectItem and selectedIndex
 * work with Menu objects, while menus, addMenu and removeMenu work with SubmenuItem objects.
 */
package org.renvebex.strata.api.control.menu;

import java.util.List;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.item.SingleSelection;
import org.renvebex.strata.api.text.Text;

/**
 * A strip of top-level {@link SubmenuItem} titles (File, Edit, View…).
 */
public interface MenuBar extends Component<MenuBar>, HasCursor<MenuBar>, HasTooltip<MenuBar>, HasContextMenu<MenuBar>,
        SingleSelection<Menu, MenuBar> {

    String STYLE_BACKGROUND = "menubar.background";
    String STYLE_ITEM_HOVERED = "menubar.item.hovered";
    String STYLE_TEXT = "menubar.text";
    String STYLE_TITLE_PADDING = "menubar.title.padding";

    List<SubmenuItem> menus();

    MenuBar addMenu(SubmenuItem menu);

    MenuBar addMenu(int index, SubmenuItem menu);

    MenuBar removeMenu(SubmenuItem menu);

    /** Adds a top-level menu with the given title. */
    MenuBar addMenu(Text title, Menu menu);

    /**
     * Wraps the title with Text.of and passes it to the Text overload.
     */
    default MenuBar addMenu(String title, Menu menu) {
        return this.addMenu(Text.of(title), menu);
    }

    @Override
    int selectedIndex();

    @Override
    Optional<Menu> selected();

    @Override
    MenuBar select(int index);

    @Override
    MenuBar selectItem(Menu menu);
}
