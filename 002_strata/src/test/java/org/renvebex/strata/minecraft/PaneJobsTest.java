/*
 * Drives a tab bar, a navigation view, an expander, a split pane and a scroll bar with Game's
 * simulated clicks, drags, keys and wheel. Each test builds its controls inside Game.open and
 * hands them out through one-element arrays. It then checks the controls' events, values, bounds
 * and drawn pixels or texts after each input. Before and after every test the current screen is
 * cleared.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.control.attribute.item.Selection;
import org.renvebex.strata.api.control.pane.Expander;
import org.renvebex.strata.api.control.pane.NavigationView;
import org.renvebex.strata.api.control.pane.ScrollBar;
import org.renvebex.strata.api.control.pane.SplitPane;
import org.renvebex.strata.api.control.pane.TabBar;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.layout.Spacer;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;

/** The panes (tab bar, navigation view, expander, split pane, scroll bar) follow the player's clicks, drags and keys. */
class PaneJobsTest {

    /** Each test starts and ends with no screen shown, so no stack is left for the next. */
    @BeforeEach
    @AfterEach
    void closeScreens() {
        Game.MC.gui.setScreen(null);
    }

    /**
     * Key codes sent through Game.key; the assertions show 80 stepping a selection or the split
     * divider back and 44 toggling the focused expander.
     */
    private static final int LEFT_KEY = 80;
    private static final int SPACE = 44;

    @Test
    void tabBarAndNavigationViewSelectByClickAndKeys() {
        // Each SELECTED event appends the new tab index, so the order of picks can be checked.
        final List<Integer> selected = new ArrayList<>();
        // One-element arrays let the builder lambda hand the built controls back, since a lambda
        // can only capture effectively final locals.
        final TabBar[] tabs = new TabBar[1];
        final Theme[] theme = new Theme[1];
        final NavigationView[] nav = new NavigationView[1];
        Game.open(ui -> {
            theme[0] = ui.theme();
            return ui.absolutePanel()
                    .add(tabs[0] = ui.tabBar().addTab("One").addTab("Two").addTab("Three")
                            .onEvent(Selection.SELECTED, e -> selected.add(e.value())), 0, 0)
                    .add(nav[0] = ui.navigationView().setDisplayMode(NavigationView.DisplayMode.EXPANDED).setSize(200, 100)
                            .addItem("Home", f -> f.label("Home page")).addItem("Settings", f -> f.label("Settings page")), 200, 0);
        });
        // Draws once so the controls have bounds before those bounds serve as click targets.
        Game.draw();

        // Four pixels inside the bar's right edge lands on the last tab, index 2; LEFT then
        // selects index 1, giving [2, 1].
        Game.click(tabs[0].bounds().right() - 4, 4);
        Game.key(LEFT_KEY);
        assertEquals(List.of(2, 1), selected, "a click picks the last tab, LEFT the one before");
        // Moves the pointer to 300,200, off the tab bar, before the frame whose pixels are
        // sampled.
        Game.move(300, 200);
        final var image = Game.draw().image();
        // The last tab is no longer selected, so its pixel shows the normal paint, while the
        // middle of the bar, inside the second tab, shows the selected paint.
        assertEquals(theme[0].paint(TabBar.STYLE_NORMAL).orElseThrow(), new Paint.Solid(image.getRGB((int) tabs[0].bounds().right() - 4, 4)));
        assertEquals(theme[0].paint(TabBar.STYLE_SELECTED).orElseThrow(), new Paint.Solid(image.getRGB((int) tabs[0].bounds().width() / 2, 4)));

        // The navigation view starts at x 200; 210,30 falls on its second item, Settings, index 1.
        Game.click(210, 30);
        assertEquals(1, nav[0].selectedIndex());
        assertTrue(Game.draw().texts().contains("Settings page"), "the picked item's page shows");
        // UP then ENTER brings the selection back to index 0, and only the Home page is drawn.
        Game.key(Game.UP);
        Game.key(Game.ENTER);
        assertEquals(0, nav[0].selectedIndex());
        final List<String> texts = Game.draw().texts();
        assertTrue(texts.contains("Home page") && !texts.contains("Settings page"), texts.toString());
    }

    @Test
    void expanderSplitPaneAndScrollBarFollowInput() {
        final List<Boolean> expanded = new ArrayList<>();
        final Expander[] expander = new Expander[1];
        final SplitPane[] split = new SplitPane[1];
        final Spacer[] first = new Spacer[1];
        final ScrollBar[] bar = new ScrollBar[1];
        Game.open(ui -> ui.absolutePanel()
                .add(expander[0] = ui.expander("More").setContent(ui.label("Inside"))
                        .onEvent(Expander.EXPANDED, e -> expanded.add(e.value())), 0, 0)
                .add(split[0] = ui.splitPane().setFirst(first[0] = ui.spacer()).setSecond(ui.spacer()).setSize(100, 30), 0, 80)
                .add(bar[0] = ui.scrollBar(Orientation.HORIZONTAL).setRange(0, 100).setVisibleAmount(20).setWidth(100), 200, 0));

        // The click also focuses the expander, which is why the later SPACE reaches it; each
        // toggle adds one EXPANDED value.
        Game.click(expander[0]);
        assertTrue(Game.draw().texts().contains("Inside"), "the click opened the expander");
        Game.key(SPACE);
        assertFalse(Game.draw().texts().contains("Inside"), "SPACE closed it again");
        assertEquals(List.of(true, false), expanded);

        // The split pane spans x 0..100 and y 80..110, so 50,95 is its middle; LEFT then shrinks
        // the first pane to 38 wide.
        Game.click(50, 95);
        Game.key(LEFT_KEY);
        Game.draw();
        assertEquals(new Rect(0, 80, 38, 30), first[0].bounds(), "LEFT moved the divider one step");
        // Hovering, pressing at 40, moving to 70 and releasing drags the divider 30 pixels right,
        // growing the first pane from 38 to 68.
        Game.move(40, 95);
        Game.press(40, 95, Game.LEFT, true);
        Game.move(70, 95);
        Game.press(70, 95, Game.LEFT, false);
        Game.draw();
        assertEquals(68, first[0].bounds().width(), "the dragged divider follows the pointer");
        // The position is the first pane's width over the 96 pixels the two panes share: 68 / 96.
        assertEquals(68f / 96, split[0].position(), 1e-6);

        // The bar starts at x 200 and is 100 wide, so 250 hits the track away from the thumb; the
        // value goes from 0 to 10.
        Game.click(250, 3);
        assertEquals(10, bar[0].value(), "a click on the track pages toward it");
        // Dragging the thumb 34 pixels, from 207 to 241, is half its travel and raises the value
        // by 50, from 10 to 60.
        Game.move(207, 3);
        Game.press(207, 3, Game.LEFT, true);
        Game.move(241, 3);
        Game.press(241, 3, Game.LEFT, false);
        assertEquals(60, bar[0].value(), 1e-4, "the thumb dragged by half its travel");
        // One wheel notch of -1 raises the value by 10, to 70.
        Game.scroll(250, 3, -1);
        assertEquals(70, bar[0].value(), 1e-4, "the wheel steps one rate");
    }
}
