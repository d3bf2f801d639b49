/*
 * Opens screens with menus and drives them by clicks and keys, checking which actions ran and
 * which items are selected. Items record their runs in a list, and the expected list pins the
 * order. Each test presses Escape at the end to leave the screen.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.control.display.Label;
import org.renvebex.strata.api.control.menu.CheckMenuItem;
import org.renvebex.strata.api.control.menu.Flyout;
import org.renvebex.strata.api.control.menu.Menu;
import org.renvebex.strata.api.control.menu.MenuBar;
import org.renvebex.strata.api.control.menu.RadioMenuItem;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyStroke;

/** Menus — menu bar, context menu, flyout, check, radio and submenu items. */
class MenuJobsTest {

    /**
     * The Right arrow key, which opens a submenu.
     */
    private static final int RIGHT_KEY = 79;

    @Test
    void menuBarOpensItsMenuAndRunsCheckRadioAndSubmenuItems() {
        // Each action adds a word here, in the order the items are chosen.
        final List<String> ran = new ArrayList<>();
        final MenuBar[] bar = new MenuBar[1];
        final Menu[] file = new Menu[1];
        final CheckMenuItem[] wrap = new CheckMenuItem[1];
        final RadioMenuItem[] sizes = new RadioMenuItem[2];
        Game.open(ui -> {
            wrap[0] = ui.checkMenuItem("Wrap").setAction(on -> ran.add("wrap " + on));
            sizes[0] = ui.radioMenuItem("Small").setGroup("size").setSelected(true);
            sizes[1] = ui.radioMenuItem("Large").setGroup("size").setAction(() -> ran.add("large"));
            // The items in order are Wrap, Small, Large, a separator, then the Recent submenu.
            file[0] = ui.menu().addItem(wrap[0]).addItem(sizes[0]).addItem(sizes[1]).addSeparator()
                .addSubmenu("Recent", ui.menu().addItem("a.txt", () -> ran.add("a.txt")));
            bar[0] = ui.menuBar().addMenu("File", file[0]);
            return ui.stackPanel().add(bar[0]).add(ui.label("Body"));
        });
        Game.draw();
        final Rect row = bar[0].bounds();
        // A point 4 units in from the bar's left, at half its height, lands on the first title,
        // File.
        Game.click(row.x() + 4, row.y() + row.height() / 2);
        assertTrue(file[0].isOpen(), "clicking the title opened its menu");
        assertTrue(Game.draw().texts().containsAll(List.of("Wrap", "Small", "Large", "Recent")));

        // With the menu opened by the click, DOWN reaches Wrap, the first item. Choosing it turns
        // the check on, so its action hears true.
        Game.key(Game.DOWN);
        Game.key(Game.ENTER);
        assertFalse(file[0].isOpen(), "choosing an item closed the menu");
        assertTrue(wrap[0].isSelected());

        // With the menu opened from code, two UP presses reach Large. As the result shows, the
        // first press lands on the last item, Recent, and the second skips the separator.
        bar[0].select(0);
        Game.key(Game.UP);
        Game.key(Game.UP);
        Game.key(Game.ENTER);
        assertTrue(sizes[1].isSelected());
        // Small and Large share the group "size", so only one of them stays selected.
        assertFalse(sizes[0].isSelected(), "choosing Large cleared Small in its group");

        bar[0].select(0);
        // One UP reaches Recent, Right opens its submenu, and ENTER chooses a.txt, its only item.
        Game.key(Game.UP);
        Game.key(RIGHT_KEY);
        assertTrue(Game.draw().texts().contains("a.txt"), "Right opened the submenu");
        Game.key(Game.ENTER);
        assertEquals(List.of("wrap true", "large", "a.txt"), ran);
        Game.key(Game.ESCAPE);
    }

    @Test
    void menuItemShowsItsCommandsShortcutWhichRunsItWithTheMenuClosed() {
        final AtomicInteger saves = new AtomicInteger();
        final Menu[] menu = new Menu[1];
        Game.open(ui -> {
            menu[0] = ui.menu().addItem(ui.menuItem().setCommand(
                Command.of("Save", saves::incrementAndGet).withShortcut(KeyStroke.shortcut(Key.S))));
            return ui.stackPanel().add(ui.menuBar().addMenu("File", menu[0])).add(ui.label("Body"));
        });
        // Key 22 with these modifiers is Control+S, as the message says. The menu is closed, yet
        // the shortcut still runs the command.
        Game.key(22, 0xC0);
        assertEquals(1, saves.get(), "Control+S reached the command through the menu bar");

        // Opened at 10, 10 from code, the item shows the command's name and its shortcut text.
        menu[0].openAt(10, 10);
        assertTrue(Game.draw().texts().containsAll(List.of("Save", "Ctrl+S")));
        // DOWN reaches the only item.
        Game.key(Game.DOWN);
        Game.key(Game.ENTER);
        assertEquals(2, saves.get(), "choosing the item ran the command");
        Game.key(Game.ESCAPE);
    }

    @Test
    void rightClickOpensTheContextMenuAtThePointer() {
        final List<String> ran = new ArrayList<>();
        final Label[] label = new Label[1];
        final Menu[] menu = new Menu[1];
        Game.open(ui -> {
            menu[0] = ui.menu().addItem("Copy", () -> ran.add("copy"));
            return ui.stackPanel().add(ui.label("Title")).add(label[0] = ui.label("Right-click me").setContextMenu(menu[0]));
        });
        Game.draw();
        final Rect at = label[0].bounds();
        // A right click at 20, 2 inside the label opens its context menu with the menu's top left
        // corner at that point.
        Game.click(at.x() + 20, at.y() + 2, Game.RIGHT);
        assertTrue(menu[0].isOpen());
        final Rect shown = menu[0].bounds();
        assertEquals(at.x() + 20, shown.x());
        assertEquals(at.y() + 2, shown.y());

        // The menu's middle lies on Copy, its only item, and running it also closes the menu.
        Game.click(shown.x() + shown.width() / 2, shown.y() + shown.height() / 2);
        assertEquals(List.of("copy"), ran);
        assertFalse(menu[0].isOpen());
        Game.key(Game.ESCAPE);
    }

    @Test
    void flyoutOpensBelowItsAnchorAndClosesOnAClickOutside() {
        final Flyout[] flyout = new Flyout[1];
        final Label[] anchor = new Label[1];
        Game.open(ui -> {
            flyout[0] = ui.flyout(ui.label("Inside the flyout"));
            return anchor[0] = ui.label("Anchor");
        });
        Game.draw();
        // The flyout opens under the anchor's bounds, so its top equals the anchor's bottom.
        flyout[0].open(anchor[0].bounds());
        assertTrue(Game.draw().texts().contains("Inside the flyout"));
        assertEquals(anchor[0].bounds().bottom(), flyout[0].bounds().y());

        // A click away from the flyout.
        Game.click(300, 200);
        assertFalse(flyout[0].isOpen(), "a click outside light-dismissed the flyout");
        assertFalse(Game.draw().texts().contains("Inside the flyout"));
        Game.key(Game.ESCAPE);
    }
}
