/*
 * Declares a scroll bar over a ranged double value. On top of the range it adds a visible amount,
 * a scroll rate, an orientation, a slim variant and optional arrows. The value and range members
 * from Ranged are redeclared with ScrollBar return types for chaining. Track and thumb style keys
 * come in a regular set and a slim set, which match the two thickness constants.
 */
package org.renvebex.strata.api.control.pane;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.value.Ranged;
import org.renvebex.strata.api.layout.Orientation;

public interface ScrollBar
        extends Component<ScrollBar>, Focusable<ScrollBar>, HasCursor<ScrollBar>,
        HasTooltip<ScrollBar>, HasContextMenu<ScrollBar>, Ranged<ScrollBar> {

    String STYLE_TRACK = "scroll.track";
    String STYLE_THUMB = "scroll.thumb";
    String STYLE_THUMB_HOVERED = "scroll.thumb.hovered";
    String STYLE_THUMB_DISABLED = "scroll.thumb.disabled";
    String STYLE_SLIM_TRACK = "scroll.slim.track";
    String STYLE_ARROW = "scroll.arrow";
    String STYLE_ARROW_HOVERED = "scroll.arrow.hovered";
    String STYLE_ARROW_PRESSED = "scroll.arrow.pressed";
    String STYLE_SLIM_THUMB = "scroll.slim.thumb";
    String STYLE_SLIM_THUMB_HOVERED = "scroll.slim.thumb.hovered";
    String STYLE_SLIM_THUMB_DISABLED = "scroll.slim.thumb.disabled";

    /**
     * The regular bar is 6 thick and the slim bar is 2 thick. SLIM_MIN_THUMB_LENGTH sets 16 as the
     * minimum length of the slim thumb.
     */
    float THICKNESS = 6f;
    float SLIM_THICKNESS = 2f;
    float SLIM_MIN_THUMB_LENGTH = 16f;

    @Override
    double value();

    @Override
    ScrollBar setValue(double value);

    @Override
    double min();

    @Override
    double max();

    @Override
    ScrollBar setRange(double min, double max);

    double visibleAmount();

    ScrollBar setVisibleAmount(double visibleAmount);

    /**
     * Takes a min and max pair, like setRange, but is declared as a separate method.
     */
    ScrollBar setExtent(double min, double max);

    double scrollRate();

    ScrollBar setScrollRate(double scrollRate);

    Orientation orientation();

    ScrollBar setOrientation(Orientation orientation);

    boolean isSlim();

    ScrollBar setSlim(boolean slim);

    boolean arrowsShown();

    ScrollBar setArrowsShown(boolean arrowsShown);

    /**
     * Snapshot of the value, the range and the visible amount. It has no compact constructor,
     * because every component is a primitive double.
     */
    record State(double value, double min, double max, double visibleAmount) {
    }
}
