/*
 * Builds each collection control through the open helper. The helper opens a screen, keeps its
 * handle and factory, draws once and returns the built control; the tests then click and press
 * keys at it through Game. The cells helper makes label cells and records each one by item, so a
 * test can click the cell of a given item. The tree and table tests also click at pixel positions
 * worked out from component bounds. After every test, the handle kept last is closed.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.item.Activatable;
import org.renvebex.strata.api.control.collection.ComboBox;
import org.renvebex.strata.api.control.collection.GridView;
import org.renvebex.strata.api.control.collection.ListView;
import org.renvebex.strata.api.control.collection.TableView;
import org.renvebex.strata.api.control.collection.TreeView;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.layout.GridLength;
import org.renvebex.strata.api.screen.ScreenHandle;

/** Collections — list, combo box, grid, tree and table views picked, sorted and resized through the screen. */
class CollectionJobsTest {

    /**
     * Filled when a view calls a cell factory made by cells(); a later cell built for the same
     * item replaces the earlier one, so lookups get the newest cell.
     */
    private final Map<Object, Component<?>> cells = new HashMap<>();
    private ScreenHandle handle;
    /**
     * The factory of the screen opened last, kept so the combo box test can read its open
     * overlays.
     */
    private ComponentFactory ui;

    @AfterEach
    void close() {
        // Only the handle stored last is closed here, so a test that opens a second screen closes
        // its first one itself.
        this.handle.close();
    }

    /** A cell factory of labels that remembers the cell it built for each item, to click it later. */
    private <T> Function<T, Component<?>> cells(final ComponentFactory ui) {
        // Each call makes a label from String.valueOf(item) and records it before returning it to
        // the view.
        return item -> {
            final Component<?> cell = ui.label(String.valueOf(item));
            this.cells.put(item, cell);
            return cell;
        };
    }

    @Test
    void listViewSelectsByClickAndKeysAndActivatesWithEnter() {
        final List<Integer> activated = new ArrayList<>();
        final ListView<String> list = open(ui -> ui.<String>listView(cells(ui)).setItems(List.of("Ash", "Birch", "Oak"))
                .onEvent(Activatable.ACTIVATED, e -> activated.add(e.value())));
        assertTrue(Game.draw().texts().containsAll(List.of("Ash", "Birch", "Oak")));
        // Clicking Birch selects index 1; Down moves to Oak and Enter activates it, so the
        // ACTIVATED event carries index 2.
        Game.click(this.cells.get("Birch"));
        assertEquals(Optional.of("Birch"), list.selected());
        Game.key(Game.DOWN);
        Game.key(Game.ENTER);
        assertEquals(List.of(2), activated);
    }

    @Test
    void comboBoxOpensItsPopupAndPicksTheClickedOption() {
        final ComboBox<String> combo = open(ui -> ui.<String>comboBox().setItems(List.of("Red", "Green", "Blue")));
        // Before any click, the combo shows its first option.
        assertTrue(Game.draw().texts().contains("Red"), "the first option is picked at first");
        Game.click(combo);
        assertTrue(combo.isOpen());
        assertTrue(Game.draw().texts().containsAll(List.of("Green", "Blue")), "the popup lists the options");
        // The combo's popup is the first open overlay. With its three options in equal rows, a
        // point five sixths of the way down (2h/3 to h is the third row) lands on Blue, 5 pixels
        // in from the left.
        final Rect popup = this.ui.overlays().open().getFirst().content().bounds();
        Game.click(popup.x() + 5, popup.y() + popup.height() * 5 / 6);
        assertFalse(combo.isOpen());
        assertEquals(Optional.of("Blue"), combo.selected());
    }

    @Test
    void gridViewSelectsTheClickedCell() {
        final GridView<String> grid = open(ui -> ui.<String>gridView(cells(ui)).setColumns(2).setSelectable(true)
                .setItems(List.of("a", "b", "c", "d")));
        // With two columns, d is index 3: row 1, column 1.
        Game.click(this.cells.get("d"));
        assertEquals(3, grid.selectedIndex());
        assertEquals(List.of("d"), grid.selectedItems());
    }

    @Test
    void listAndGridViewsRefreshAnItemRightAfterTheirItemsShrank() {
        final ListView<String> list = open(ui -> ui.<String>listView(cells(ui)).setItems(List.of("a", "b", "c")));
        // refresh is called in the same chain, right after the item list shrank from three to one,
        // and only c may be drawn.
        list.setItems(List.of("c")).refresh("c");
        assertEquals(List.of("c"), Game.draw().texts());
        // The first screen is closed here because the next open replaces the handle that
        // @AfterEach closes.
        this.handle.close();
        final GridView<String> grid = open(ui -> ui.<String>gridView(cells(ui)).setItems(List.of("a", "b", "c")));
        grid.setItems(List.of("c")).refresh("c");
        Game.draw();
        assertEquals(List.of("c"), Game.draw().texts());
    }

    @Test
    void treeViewExpandsByItsArrowAndSelectsAChild() {
        // Only root has children, leaf and twig; the tree starts collapsed, so only root is shown.
        final TreeView<String> tree = open(ui -> ui.<String>treeView(cells(ui)).setItems(List.of("root"))
                .setChildren(item -> item.equals("root") ? List.of("leaf", "twig") : List.of()));
        assertEquals(List.of("root"), tree.shownItems());
        final Rect root = bounds(this.cells.get("root"));
        // The click goes 6 pixels left of the root cell, at its vertical middle, where it hits the
        // expand arrow rather than the cell.
        Game.click(root.x() - 6, root.y() + root.height() / 2);
        assertTrue(tree.isExpanded("root"));
        assertTrue(Game.draw().texts().contains("twig"));
        Game.click(this.cells.get("twig"));
        assertEquals(Optional.of("twig"), tree.selected());
    }

    @Test
    void tableViewSortsByItsHeaderResizesAColumnAndSelectsARow() {
        final TableView<String> table = open(ui -> ui.<String>tableView()
                .addColumn("Name", GridLength.fixed(60), cells(ui))
                .addTextColumn("Size", GridLength.fixed(40), String::length)
                .setItems(List.of("pear", "fig", "apple")));
        // The Name column sorts by the natural order of the strings.
        table.columns().getFirst().setComparator(Comparator.naturalOrder());
        // edge is the right border of the 60-pixel Name column; header is 5 pixels below the
        // table's top, in its header row.
        final float edge = bounds(table).x() + 60;
        final float header = table.bounds().y() + 5;
        // A click 50 pixels left of the edge lands on the Name header: the first click sorts
        // ascending, giving apple, fig, pear.
        Game.click(edge - 50, header);
        assertEquals(List.of("apple", "fig", "pear"), table.shownItems());
        Game.click(edge - 50, header);
        assertEquals(List.of("pear", "fig", "apple"), table.shownItems(), "a second click sorts descending");

        // Pressing on the border, moving 15 and then 30 pixels right, and releasing at +30 widens
        // the fixed 60 to 90.
        Game.move(edge, header);
        Game.press(edge, header, Game.LEFT, true);
        Game.move(edge + 15, header);
        Game.move(edge + 30, header);
        Game.press(edge + 30, header, Game.LEFT, false);
        assertEquals(GridLength.fixed(90), table.columns().getFirst().width());

        Game.click(this.cells.get("fig"));
        assertEquals(Optional.of("fig"), table.selected());
    }

    @SuppressWarnings("unchecked")
    private <C extends Component<?>> C open(final Function<ComponentFactory, C> content) {
        final Object[] built = new Object[1];
        this.handle = Game.open(ui -> {
            this.ui = ui;
            return (Component<?>) (built[0] = content.apply(ui));
        });
        // One draw lays the screen out, so bounds and texts are current before the test acts.
        Game.draw();
        return (C) built[0];
    }

    private static Rect bounds(final Component<?> component) {
        // Draws first so the bounds it returns reflect the current layout.
        Game.draw();
        return component.bounds();
    }
}
