package org.renvebex.strata.api.control.menu;

import java.util.List;
import java.util.function.Consumer;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.popup.Popup;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.text.Text;

/**
 * A list of menu entries shown in a popup. Used as a context menu (via {@link HasContextMenu}), inside a
 * {@link MenuBar}, or as a submenu ({@link SubmenuItem}), with separators for grouping.
 */
public interface Menu extends Component<Menu>, Focusable<Menu>, HasCursor<Menu>, HasTooltip<Menu>, HasContextMenu<Menu>,
        Popup<Menu> {

    String STYLE_BACKGROUND = "menu.background";
    String STYLE_ITEM_HOVERED = "menu.item.hovered";
    String STYLE_TEXT = "menu.text";
    String STYLE_TEXT_DISABLED = "menu.text.disabled";
    String STYLE_SHORTCUT = "menu.shortcut";
    String STYLE_SEPARATOR = "menu.separator";
    String STYLE_ITEM_PADDING = "menu.item.padding";
    String STYLE_PADDING = "menu.padding";

    /** Requests activation of an entry. */
    EventType<ValueRequestEvent<Menu, MenuEntry>> CHOOSE = EventType.valueRequest("menu.choose");

    /** Reports the entry that was activated. */
    EventType<ValueEvent<Menu, MenuEntry>> CHOSEN = EventType.valueReport("menu.chosen");

    /**
     * Entries in display order, separators included.
     */
    List<MenuEntry> items();

    Menu addItem(MenuEntry item);

    /**
     * Inserts at the given position in items(), shifting later entries.
     */
    Menu addItem(int index, MenuEntry item);

    Menu removeItem(MenuEntry item);

    /** Adds a plain action item. */
    Menu addItem(Text text, Runnable action);

    default Menu addItem(String text, Runnable action) {
        return this.addItem(Text.of(text), action);
    }

    /** Adds a plain action item with a shortcut. */
    Menu addItem(Text text, Text shortcut, Runnable action);

    /**
     * Both strings are wrapped with Text.of, so the shortcut is only a label here.
     */
    default Menu addItem(String text, String shortcut, Runnable action) {
        return this.addItem(Text.of(text), Text.of(shortcut), action);
    }

    /** Adds a check item with a consumer of the new state. */
    Menu addCheckItem(Text text, boolean checked, Consumer<Boolean> action);

    default Menu addCheckItem(String text, boolean checked, Consumer<Boolean> action) {
        return this.addCheckItem(Text.of(text), checked, action);
    }

    /**
     * Creates the SubmenuItem holding the given submenu under the title.
     */
    Menu addSubmenu(Text title, Menu submenu);

    default Menu addSubmenu(String text, Menu submenu) {
        return this.addSubmenu(Text.of(text), submenu);
    }

    Menu addSeparator();

    /**
     * Removes every entry, separators included.
     */
    Menu clearItems();

    /**
     * Sets a minimum width for the menu.
     */
    Menu setMinWidth(float width);

    @Override
    boolean isOpen();

    @Override
    Menu open(Rect anchor);

    @Override
    Menu openAt(float x, float y);

    @Override
    Menu close();
}
