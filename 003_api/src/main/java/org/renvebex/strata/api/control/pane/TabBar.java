/*
 * Declares a bar holding an ordered list of tabs with single selection, adding and removing tabs
 * by instance or by index, and a spacing value. Selection is exposed both as an index and as an
 * Optional Tab through the SingleSelection members, which are redeclared here to return TabBar.
 */
package org.renvebex.strata.api.control.pane;

import java.util.List;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.item.SingleSelection;
import org.renvebex.strata.api.text.Text;

public interface TabBar
        extends Component<TabBar>, Focusable<TabBar>, HasCursor<TabBar>, HasTooltip<TabBar>,
        HasContextMenu<TabBar>, SingleSelection<Tab, TabBar> {

    /**
     * Style keys for tab states (normal, selected, hovered, disabled, and the combinations
     * selected-disabled and selected-hovered). Further keys cover text, padding, the selected fill
     * and its insets, the underline, clipping and text scrolling.
     */
    String STYLE_NORMAL = "tab.normal";
    String STYLE_SELECTED = "tab.selected";
    String STYLE_HOVERED = "tab.hovered";
    String STYLE_DISABLED = "tab.disabled";
    String STYLE_SELECTED_DISABLED = "tab.selected.disabled";
    String STYLE_TEXT = "tab.text";
    String STYLE_TEXT_SELECTED = "tab.text.selected";
    String STYLE_TEXT_DISABLED = "tab.text.disabled";
    String STYLE_PADDING = "tab.padding";
    String STYLE_PADDING_SELECTED = "tab.padding.selected";
    String STYLE_SELECTED_HOVERED = "tab.selected.hovered";
    String STYLE_SELECTED_FILL = "tab.selected.fill";
    String STYLE_SELECTED_FILL_INSETS = "tab.selected.fill.insets";
    String STYLE_UNDERLINE = "tab.underline";
    String STYLE_UNDERLINE_DISABLED = "tab.underline.disabled";
    String STYLE_CLIP = "tab.clip";
    String STYLE_TEXT_SCROLL = "tab.text.scroll";
    String STYLE_TEXT_SCROLL_MINIMUM = "tab.text.scroll.minimum";

    List<Tab> tabs();

    Tab tab(int index);

    TabBar addTab(Tab tab);

    TabBar addTab(int index, Tab tab);

    /**
     * Removal works either by instance or by index, and both forms return the bar.
     */
    TabBar removeTab(Tab tab);

    TabBar removeTab(int index);

    TabBar clearTabs();

    /**
     * Builds a tab from Text. The String overload below wraps its argument with Text.of and
     * delegates here.
     */
    TabBar addTab(Text text);

    default TabBar addTab(String text) {
        return addTab(Text.of(text));
    }

    @Override
    int selectedIndex();

    @Override
    Optional<Tab> selected();

    /**
     * Selection by position; selectItem below selects by Tab instance instead.
     */
    @Override
    TabBar select(int index);

    @Override
    TabBar selectItem(Tab tab);

    float spacing();

    TabBar setSpacing(float spacing);
}
