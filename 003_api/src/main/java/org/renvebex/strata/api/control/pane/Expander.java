/*
 * Declares a collapsible pane component that pairs a title or custom header component with a
 * content component and an expanded flag. Its setters return the Expander, so calls can be
 * chained. The expanded flag is reachable in two ways: directly through isExpanded and
 * setExpanded, or through the IS_EXPANDED property key, which ties that getter and setter to the
 * EXPANDED report event.
 */
package org.renvebex.strata.api.control.pane;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.text.Titled;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;

public interface Expander
        extends Component<Expander>, Focusable<Expander>, HasCursor<Expander>,
        HasTooltip<Expander>, HasContextMenu<Expander>, Titled<Expander> {

    String STYLE_HEADER = "expander.header";
    String STYLE_HEADER_HOVERED = "expander.header.hovered";
    String STYLE_TEXT = "expander.text";
    String STYLE_TEXT_DISABLED = "expander.text.disabled";
    String STYLE_HEADER_PADDING = "expander.header.padding";
    String STYLE_ANIMATION = "expander.animation";

    /**
     * These are the event types for the expanded flag and both carry a Boolean. EXPAND is created
     * with valueRequest and EXPANDED with valueReport.
     */
    EventType<ValueRequestEvent<Expander, Boolean>> EXPAND = EventType.valueRequest("expander.expand");
    EventType<ValueEvent<Expander, Boolean>> EXPANDED = EventType.valueReport("expander.expanded");

    /**
     * Binds the expanded flag to a property key. Reads go through isExpanded and writes go through
     * setExpanded, and EXPANDED is the event type registered with the key.
     */
    PropertyKey<Expander, Boolean> IS_EXPANDED = PropertyKey.of(
            "expander.is_expanded",
            Expander::isExpanded,
            Expander::setExpanded,
            EXPANDED
    );

    @Override
    Text title();

    @Override
    Expander setTitle(Text title);

    Optional<Component<?>> header();

    Expander setHeader(Component<?> header);

    Optional<Component<?>> content();

    Expander setContent(Component<?> content);

    boolean isExpanded();

    Expander setExpanded(boolean expanded);

    Expander toggle();

    /**
     * Holds a snapshot of the expansion state and title. The compact constructor rejects a null
     * title with a NullPointerException naming "title"; expanded is a primitive, so it cannot be
     * null.
     */
    record State(boolean expanded, Text title) {
        public State {
            Objects.requireNonNull(title, "title");
        }
    }
}
