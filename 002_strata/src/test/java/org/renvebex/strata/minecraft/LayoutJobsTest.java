/*
 * Lays out panels on the game screen and checks the children's bounds, then scrolls a scroll panel
 * by wheel, by thumb drag and by key. The add helper records components in a list as the builder
 * chains are evaluated, and the assertions compare bounds in that order. A screen reset before and
 * after each test keeps one test's screens out of the next.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.layout.AbsolutePanel;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.GridLength;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.layout.ScrollPanel;

/** The layout panels place their children on the game screen, and a scroll panel scrolls by the player's input. */
class LayoutJobsTest {

    /** Each test starts and ends with no screen shown, so no stack is left for the next. */
    @BeforeEach
    @AfterEach
    void closeScreens() {
        Game.MC.gui.setScreen(null);
    }

    @Test
    void panelsPlaceTheirChildren() {
        final List<Component<?>> c = new ArrayList<>();
        Game.open(ui -> {
            final AbsolutePanel root = ui.absolutePanel();
            // The horizontal stack is 100 wide with padding 1, leaving 98 inside. Taking away the
            // fixed 10 and 10 and two gaps of 2 leaves 74 for the weighted child. The x positions
            // run 1, 13 (1+10+2) and 89 (13+74+2), and the fill child takes the row's height of
            // 20.
            root.add(ui.stackPanel(Orientation.HORIZONTAL).setSpacing(2).setPadding(1).setWidth(100)
                    .add(add(c, ui.spacer(10, 10))).add(add(c, ui.spacer().setMinSize(5, 5).setAnchor(Anchor.FILL)), 1)
                    .add(add(c, ui.spacer(10, 20))), 0, 0);
            // The grid is 80 by 40 at y 30. The auto column is as wide as its 6-wide spacer, so
            // that spacer's x is 80-6 = 74. The auto row is 7 high, so the spanning fill starts at
            // 30+7+2 = 39 and is 40-7-2 = 31 high.
            root.add(ui.gridPanel().setSize(80, 40).setSpacing(1, 2)
                    .columns(GridLength.fixed(20), GridLength.weighted(1), GridLength.auto())
                    .rows(GridLength.auto(), GridLength.weighted(1))
                    .add(add(c, ui.spacer(6, 7)), 0, 2).add(add(c, ui.spacer().setMinSize(3, 3).setAnchor(Anchor.FILL)), 1, 0, 1, 3), 0, 30);
            // Two 12-wide children and a gap of 2 take 26 of the 30. A third would need 40, so it
            // wraps to y 80+8+3 = 91, below the taller first line.
            root.add(ui.wrapPanel().setSpacing(2, 3).setWidth(30)
                    .add(ui.spacer(12, 5)).add(ui.spacer(12, 8)).add(add(c, ui.spacer(12, 5))), 0, 80);
            // The anchor panel is 50 square at 150, 0. Bottom right puts a 10 square at 190, 40,
            // and centre puts one at 170, 20.
            root.add(ui.anchorPanel().setSize(50, 50).add(add(c, ui.spacer(10, 10).setAnchor(Anchor.BOTTOM_RIGHT)))
                    .add(add(c, ui.spacer(10, 10).setAnchor(Anchor.CENTER))), 150, 0);
            return root;
        });
        Game.draw();

        assertEquals(List.of(
                new Rect(1, 1, 10, 10), new Rect(13, 1, 74, 20), new Rect(89, 1, 10, 20),  // stack: the weighted child takes what is left
                new Rect(74, 30, 6, 7), new Rect(0, 39, 80, 31),                            // grid: auto column at the end, span over all
                new Rect(0, 91, 12, 5),                                                       // wrap: the third child starts a new line
                new Rect(190, 40, 10, 10), new Rect(170, 20, 10, 10)),                       // anchor: bottom right and centre
                c.stream().map(Component::bounds).toList());
    }

    @Test
    void scrollPanelScrollsByWheelThumbAndKeys() {
        final List<ScrollPanel.State> scrolled = new ArrayList<>();
        final List<Component<?>> c = new ArrayList<>();
        Game.open(ui -> ui.absolutePanel().add(
                add(c, ui.scrollPanel().setSize(50, 50).onEvent(ScrollPanel.SCROLLED, e -> scrolled.add(e.value()))
                        .add(ui.stackPanel().add(ui.spacer(40, 190)).add(add(c, ui.button("End"))))), 10, 10));
        // The button's add runs while the scroll panel's chain is evaluated, before the outer add,
        // so the button is first in the list and the panel second.
        final ScrollPanel panel = (ScrollPanel) c.get(1);
        final Component<?> end = c.get(0);
        Game.draw();
        assertEquals(new Rect(10, 10, 50 - ScrollPanel.BAR_WIDTH - ScrollPanel.BAR_GAP, 50), panel.viewport());
        final float max = panel.maxScrollY();

        // A negative amount scrolls down.
        Game.scroll(20, 20, -1);
        assertEquals(10, panel.scrollY(), "one wheel notch scrolls one rate");
        // The point 57, 12 is within the scroll bar at the panel's right edge. Dragging to y 200,
        // past the panel's bottom, leaves the offset at its maximum.
        Game.move(57, 12);
        Game.press(57, 12, Game.LEFT, true);
        Game.move(57, 200);
        Game.press(57, 200, Game.LEFT, false);
        assertEquals(max, panel.scrollY(), "the thumb dragged to the end");
        Game.draw();
        // The button sits under the 190-high spacer, starting from the panel's y of 10, and is
        // moved up by the offset.
        assertEquals(10 + 190 - max, end.bounds().y(), "the content moved up by the offset");

        // Key 74 is HOME, as the later message says; with focus outside the panel it does nothing.
        Game.key(74);
        assertEquals(max, panel.scrollY(), "keys go to the panel only when focus is inside");
        // Clicking the button puts focus inside the panel.
        Game.click(end);
        Game.key(74);
        assertEquals(0, panel.scrollY(), "HOME goes back to the top");
        assertEquals(new ScrollPanel.State(0, 0, 0, max), scrolled.getLast());
    }

    /**
     * Records a component and returns it, so the call can be nested inside builder chains.
     */
    private static <T extends Component<?>> T add(final List<Component<?>> list, final T component) {
        list.add(component);
        return component;
    }
}
