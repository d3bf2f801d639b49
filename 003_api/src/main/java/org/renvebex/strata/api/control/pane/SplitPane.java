/*
 * Declares a two-child split container with a first component, a second component, an orientation
 * and a float divider position bound to POSITION. It also sets a minimum size for each side, a
 * resize policy, and whether each side may collapse. Moving the divider and collapsing a side each
 * have their own request and report event pair.
 */
package org.renvebex.strata.api.control.pane;

import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.state.PropertyKey;

public interface SplitPane
        extends Component<SplitPane>, Focusable<SplitPane>, HasCursor<SplitPane>,
        HasTooltip<SplitPane>, HasContextMenu<SplitPane> {

    String STYLE_DIVIDER = "split.divider";
    String STYLE_DIVIDER_HOVERED = "split.divider.hovered";

    String STYLE_FOCUS = "splitpane.focus";

    float KEY_STEP = 10f;

    /**
     * The divider is 4 thick, and DEFAULT_MIN_SIZE of 20 is the stock minimum for a side.
     */
    float DIVIDER_SIZE = 4f;
    float DEFAULT_MIN_SIZE = 20f;

    EventType<ValueRequestEvent<SplitPane, Float>> MOVE = EventType.valueRequest("split_pane.move");
    EventType<ValueEvent<SplitPane, Float>> MOVED = EventType.valueReport("split_pane.moved");
    /**
     * Binds position and setPosition to a property key. The key is tied to MOVED, the report
     * counterpart of the MOVE request.
     */
    PropertyKey<SplitPane, Float> POSITION = PropertyKey.of(
            "split_pane.position",
            SplitPane::position,
            SplitPane::setPosition,
            MOVED
    );
    /**
     * Collapse events carry a Side rather than a Boolean, so they name which child is affected.
     * collapsed() returns an Optional, so the state where no side is collapsed has no Side value.
     */
    EventType<ValueRequestEvent<SplitPane, Side>> COLLAPSE = EventType.valueRequest("split_pane.collapse");
    EventType<ValueEvent<SplitPane, Side>> COLLAPSED = EventType.valueReport("split_pane.collapsed");

    Orientation orientation();

    SplitPane setOrientation(Orientation orientation);

    Optional<Component<?>> first();

    SplitPane setFirst(Component<?> first);

    Optional<Component<?>> second();

    SplitPane setSecond(Component<?> second);

    float position();

    SplitPane setPosition(float position);

    /**
     * Takes the minimum for the first side first and the minimum for the second side second.
     */
    SplitPane setMinSizes(float firstMinSize, float secondMinSize);

    ResizePolicy resizePolicy();

    SplitPane setResizePolicy(ResizePolicy resizePolicy);

    boolean isCollapsible(Side side);

    /**
     * Collapsibility is set for both sides in one call but queried one Side at a time.
     */
    SplitPane setCollapsible(boolean firstCollapsible, boolean secondCollapsible);

    Optional<Side> collapsed();

    SplitPane setCollapsed(Side side);

    enum ResizePolicy {
        PROPORTIONAL, KEEP_FIRST, KEEP_SECOND
    }

    enum Side {
        FIRST, SECOND
    }
}
