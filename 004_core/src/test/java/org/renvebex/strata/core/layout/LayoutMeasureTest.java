/*
 * Each test builds a component tree in a screen host made from a fixed-text platform and the flat
 * theme, then asks the host for its preferred size under a width and height offer. An offer of
 * infinity means no limit, and the numbers in the assertions are traced from the children's sizes,
 * spacing, padding, margins and weights.
 */
package org.renvebex.strata.core.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.GridLength;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.layout.StackPanel;
import org.renvebex.strata.api.theme.Themes;
import org.renvebex.strata.core.FixedTextPlatform;
import org.renvebex.strata.core.StrataCore;
import org.renvebex.strata.spi.ScreenHost;

/** How panels measure the size they want: spacing, padding, weights, hidden children, spans and wrapping. */
class LayoutMeasureTest {

    /**
     * An unbounded offer on either axis.
     */
    private static final float ANY = Float.POSITIVE_INFINITY;

    @Test
    void stackSumsItsChildrenAndFitsWeightsToTheirNeeds() {
        // Horizontal stack: width 10 + 5 + 10 + 2·2 + 2·1 = 31, height max(10, 20, 4) + 2 = 22.
        // Only three children are visible, so there are two gaps, not three.
        final ScreenHost host = host(ui -> ui.stackPanel(Orientation.HORIZONTAL).setSpacing(2).setPadding(1)
                .add(ui.spacer(10, 10)).add(ui.spacer(50, 50).setVisible(false))
                .add(ui.spacer(5, 20), 1).add(ui.spacer(5, 4), 2));
        // 10 + the weighted 5 and 10 (one unit of 5 per weight) + two gaps of 2 + padding; the hidden child takes no room
        assertEquals(new Size(31, 22), host.preferredSize(ANY, ANY));
        // The preferred size stays the same under a larger finite offer.
        assertEquals(new Size(31, 22), host.preferredSize(100, 100), "room to spare does not widen the stack");
    }

    @Test
    void stackWeightsKeepTheirRatioAtTheUnitTheNeediestChildAsks() {
        final ScreenHost host = host(ui -> ui.stackPanel().add(ui.spacer(10, 90))
                .add(ui.spacer().setMinSize(10, 15), 1).add(ui.spacer().setMinSize(10, 5), 3));
        // overflowing fixed children leave the weights their floors, 15 and 5; a unit of 15 covers both at weights 1 and 3
        assertEquals(new Size(10, 90 + 15 + 45), host.preferredSize(ANY, 50));
    }

    @Test
    void gridGrowsItsAutoTrackForASpanningChild() {
        // Three columns leave two horizontal gaps of 2, which is the trailing 4. Vertical spacing
        // is 0, so the height is the auto row's 5 plus the fixed row's 4.
        final ScreenHost host = host(ui -> ui.gridPanel().setSpacing(2, 0)
                .columns(GridLength.auto(), GridLength.weighted(1), GridLength.weighted(2)).rows(GridLength.auto(), GridLength.fixed(4))
                .add(ui.spacer(8, 5), 0, 0).add(ui.spacer(6, 5), 0, 1).add(ui.spacer(6, 5), 0, 2)
                .add(ui.spacer(30, 3), 1, 0, 1, 2));
        // auto 8 grows by the span's shortfall 30 - (8 + 2 + 6) = 14; the weights share a unit of 6
        assertEquals(new Size(22 + 6 + 12 + 4, 9), host.preferredSize(ANY, ANY));
    }

    @Test
    void wrapBreaksLinesAtTheWidthOffered() {
        final ScreenHost host = host(ui -> ui.wrapPanel().setSpacing(2, 3)
                .add(ui.spacer(12, 5)).add(ui.spacer(12, 8)).add(ui.spacer(12, 5)));
        // All three fit on one line: 3·12 + 2·2 = 40 wide, as tall as the tallest child, 8.
        assertEquals(new Size(40, 8), host.preferredSize(ANY, ANY));
        // A 30 offer fits two children (12 + 2 + 12 = 26) but not a third, so there are two lines,
        // 8 and 5 high, with a vertical gap of 3: 16.
        assertEquals(new Size(26, 16), host.preferredSize(30, ANY));
        // Each child gets its own line: 5 + 8 + 5 plus two gaps of 3 makes 24, and the width is
        // one child's 12.
        assertEquals(new Size(12, 24), host.preferredSize(5, ANY), "a child wider than the line still takes one");
    }

    @Test
    void sizeLimitsAndMarginsShapeTheOuterSize() {
        final ScreenHost host = host(ui -> ui.absolutePanel()
                .add(ui.spacer(50, 10).setMaxSize(20, 100).setMargin(1, 2, 3, 4), 5, 6)
                .add(ui.spacer(2, 2).setMinSize(8, 30), 0, 0));
        // The width is x 5 + margin 1 + the 50 clamped to 20 + margin 3. The first child's height,
        // 6 + 2 + 10 + 4 = 22, loses to the second child's minimum of 30.
        assertEquals(new Size(5 + 1 + 20 + 3, 30), host.preferredSize(ANY, ANY));
    }

    @Test
    void badLayoutInputIsRefused() {
        // One-element arrays let the lambda hand out what it builds, because captured locals must
        // be effectively final.
        final StackPanel[] stack = new StackPanel[1];
        final Component<?>[] stranger = new Component<?>[1];
        final ScreenHost host = host(ui -> {
            stranger[0] = ui.spacer();
            return stack[0] = ui.stackPanel();
        });
        // The spacer comes from the same factory but is never added to the stack.
        assertThrows(IllegalArgumentException.class, () -> stack[0].setWeight(stranger[0], 1), "only a child takes a weight");
        assertThrows(IllegalArgumentException.class, () -> stack[0].setSpacing(Float.NaN));
        // A negative width offer is refused.
        assertThrows(IllegalArgumentException.class, () -> host.preferredSize(-1, 10));
    }

    private static ScreenHost host(final Function<ComponentFactory, Component<?>> content) {
        final ScreenHost host = StrataCore.createScreenHost(new FixedTextPlatform(), Themes.flat());
        host.open(content::apply);
        return host;
    }
}
