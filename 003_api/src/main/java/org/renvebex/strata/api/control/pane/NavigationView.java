/*
 * Declares a navigation component with a main entry list and a separate footer entry list, single
 * selection over NavigationItem, activation, a content component, and an optional pane header and
 * pane footer. A configured displayMode is kept apart from the shownMode getter, and setAutoWidths
 * stores two width cut-offs, compactBelow and minimalBelow. The expanded state of the whole pane
 * is a Boolean flag bound to IS_EXPANDED. The expanded state of each item travels instead as
 * Expansion records through EXPAND_ITEM and ITEM_EXPANDED.
 */
package org.renvebex.strata.api.control.pane;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.item.Activatable;
import org.renvebex.strata.api.control.attribute.item.SingleSelection;
import org.renvebex.strata.api.control.attribute.text.Titled;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;

public interface NavigationView
        extends Component<NavigationView>, Focusable<NavigationView>, HasCursor<NavigationView>,
        HasTooltip<NavigationView>, HasContextMenu<NavigationView>, Titled<NavigationView>,
        SingleSelection<NavigationItem, NavigationView>, Activatable<NavigationView> {

    String STYLE_PANE = "nav.pane";
    String STYLE_PANE_OVERLAY = "nav.pane.overlay";
    String STYLE_ITEM_HOVERED = "nav.item.hovered";
    String STYLE_ITEM_SELECTED = "nav.item.selected";
    String STYLE_INDICATOR = "nav.indicator";
    String STYLE_ITEM_TEXT = "nav.item.text";
    String STYLE_ITEM_TEXT_SELECTED = "nav.item.text.selected";
    String STYLE_ITEM_TEXT_DISABLED = "nav.item.text.disabled";
    String STYLE_HEADER_TEXT = "nav.header.text";
    String STYLE_TITLE_TEXT = "nav.title.text";
    String STYLE_SEPARATOR = "nav.separator";
    String STYLE_TOGGLE = "nav.toggle";
    String STYLE_TOGGLE_HOVERED = "nav.toggle.hovered";
    String STYLE_FOCUS = "nav.focus";
    String STYLE_ITEM_PADDING = "nav.item.padding";
    String STYLE_PANE_PADDING = "nav.pane.padding";
    String STYLE_ANIMATION = "nav.animation";

    /**
     * Default sizes. The minimal cut-off of 240 lies below the compact cut-off of 400, which
     * matches the parameter order of setAutoWidths(compactBelow, minimalBelow). The default pane
     * width is 120 and the indicator width is 3.
     */
    float DEFAULT_PANE_WIDTH = 120f;
    float DEFAULT_COMPACT_BELOW = 400f;
    float DEFAULT_MINIMAL_BELOW = 240f;
    float INDICATOR_WIDTH = 3f;

    EventType<ValueRequestEvent<NavigationView, Boolean>> EXPAND = EventType.valueRequest("navigation_view.expand");
    EventType<ValueEvent<NavigationView, Boolean>> EXPANDED = EventType.valueReport("navigation_view.expanded");
    /**
     * Item expansion events carry an Expansion record that names the item together with its state.
     * One view-level event type can then serve every nested item.
     */
    EventType<ValueRequestEvent<NavigationView, Expansion>> EXPAND_ITEM = EventType.valueRequest("navigation_view.expand_item");
    EventType<ValueEvent<NavigationView, Expansion>> ITEM_EXPANDED = EventType.valueReport("navigation_view.item_expanded");

    /**
     * Property binding for the pane's expanded flag: it reads through isExpanded, writes through
     * setExpanded and is tied to the EXPANDED report event. No key is declared for per-item
     * expansion.
     */
    PropertyKey<NavigationView, Boolean> IS_EXPANDED = PropertyKey.of(
            "navigation_view.is_expanded",
            NavigationView::isExpanded,
            NavigationView::setExpanded,
            EXPANDED
    );

    List<NavigationEntry> items();

    NavigationView addItem(NavigationEntry item);

    NavigationView addItem(int index, NavigationEntry item);

    NavigationView removeItem(NavigationEntry item);

    NavigationView clearItems();

    /**
     * Convenience overload that takes text and a page factory instead of a prepared entry. The
     * String variant below wraps its text with Text.of and delegates here.
     */
    NavigationView addItem(Text text, Function<ComponentFactory, ? extends Component<?>> page);

    default NavigationView addItem(String text, Function<ComponentFactory, ? extends Component<?>> page) {
        return addItem(Text.of(text), page);
    }

    NavigationView addHeader(Text text);

    /**
     * Wraps the String with Text.of and delegates to the Text overload.
     */
    default NavigationView addHeader(String text) {
        return addHeader(Text.of(text));
    }

    NavigationView addSeparator();

    /**
     * Footer entries form a list separate from items(). allItems is typed as List<NavigationItem>,
     * so headers and separators cannot appear in what it returns.
     */
    List<NavigationEntry> footerItems();

    NavigationView addFooterItem(NavigationEntry item);

    NavigationView addFooterItem(int index, NavigationEntry item);

    NavigationView removeFooterItem(NavigationEntry item);

    NavigationView clearFooterItems();

    List<NavigationItem> allItems();

    /**
     * Narrowed from the generic type of SingleSelection to Optional<NavigationItem>.
     */
    @Override
    Optional<NavigationItem> selected();

    DisplayMode displayMode();

    NavigationView setDisplayMode(DisplayMode displayMode);

    DisplayMode shownMode();

    float compactBelow();

    float minimalBelow();

    /**
     * Sets both cut-offs in one call, the compact one first and then the minimal one.
     */
    NavigationView setAutoWidths(float compactBelow, float minimalBelow);

    boolean isExpanded();

    NavigationView setExpanded(boolean expanded);

    float paneWidth();

    NavigationView setPaneWidth(float paneWidth);

    boolean isToggleShown();

    NavigationView setToggleShown(boolean toggleShown);

    Optional<Component<?>> paneHeader();

    NavigationView setPaneHeader(Component<?> header);

    Optional<Component<?>> paneFooter();

    NavigationView setPaneFooter(Component<?> footer);

    Optional<Component<?>> content();

    NavigationView setContent(Component<?> content);

    @Override
    NavigationView setActivateOnClick(boolean activateOnClick);

    enum DisplayMode {
        AUTO, EXPANDED, COMPACT, MINIMAL
    }

    /**
     * Pairs a navigation item with an expanded state. A null item is rejected with a
     * NullPointerException naming "item".
     */
    record Expansion(NavigationItem item, boolean expanded) {
        public Expansion {
            Objects.requireNonNull(item, "item");
        }
    }

    /**
     * Snapshot of the selection index, the shown mode and the expanded flag. Only shownMode is
     * null-checked, because the other two fields are primitives.
     */
    record State(int selectedIndex, DisplayMode shownMode, boolean expanded) {
        public State {
            Objects.requireNonNull(shownMode, "shownMode");
        }
    }
}
