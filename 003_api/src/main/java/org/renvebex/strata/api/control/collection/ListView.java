package org.renvebex.strata.api.control.collection;

import java.util.List;
import java.util.function.Function;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.item.Activatable;
import org.renvebex.strata.api.control.attribute.item.CellEditing;
import org.renvebex.strata.api.control.attribute.item.CellSource;
import org.renvebex.strata.api.control.attribute.item.ItemDragging;
import org.renvebex.strata.api.control.attribute.item.ItemSource;
import org.renvebex.strata.api.control.attribute.item.MultiSelection;
import org.renvebex.strata.api.control.attribute.item.RowView;

/**
 * A vertical list with per-item cell components, supporting scrolling, single and multi-selection and activation.
 *
 * @param <T> The value type used by the list
 */
public interface ListView<T> extends Component<ListView<T>>, Focusable<ListView<T>>, HasCursor<ListView<T>>, HasTooltip<ListView<T>>,
        HasContextMenu<ListView<T>>, ItemSource<T, ListView<T>>, CellSource<T, ListView<T>>, MultiSelection<T, ListView<T>>,
        Activatable<ListView<T>>, RowView<ListView<T>>, CellEditing<T, ListView<T>>, ItemDragging<T, ListView<T>> {

    /**
     * The final identifier that is used by the default renders to reference the scrolling background of the list.
     */
    String STYLE_BACKGROUND = "list.background";

    /**
     * The final identifier that is used by the default renders to reference the rows of the list.
     */
    String STYLE_ROW = "list.row";

    /**
     * The final identifier that is used by the default renders to reference the mouse hover style of the rows of the list.
     */
    String STYLE_ROW_HOVERED = "list.row.hovered";

    /**
     * The final identifier that is used by the default renders to reference the selection style of the rows of the list.
     */
    String STYLE_ROW_SELECTED = "list.row.selected";

    /**
     * The final identifier that is used by the default renders to reference the selection style of the rows of the list while the list is
     * not the display focus.
     */
    String STYLE_ROW_SELECTED_UNFOCUSED = "list.row.selected.unfocused";

    /**
     * The final identifier that is used by the default renders to reference an outline style of rows of the list when they are the focused
     * row.
     */
    String STYLE_ROW_RING = "list.row.ring";

    /**
     * The final identifier that is used by the default renders to reference an outline style of rows of the list when the list is not the
     * display focus.
     */
    String STYLE_ROW_RING_UNFOCUSED = "list.row.ring.unfocused";

    /**
     * The final identifier that is used by the default renders to reference the padding of the rows of the list.
     */
    String STYLE_PADDING = "list.padding";

    /**
     * The final identifier that is used by the default renders to reference the width of the rows of the list.
     */
    String STYLE_ROW_WIDTH = "list.row.width";

    /**
     * The final identifier that is used by the default renders to reference the gap between the rows and the scroll bar.
     */
    String STYLE_BAR_GAP = "list.bar.gap";

    /**
     * The final identifier that is used by the default renders to reference the number of rows to scroll when a scroll amount is converted.
     */
    String STYLE_SCROLL_ROWS = "list.scroll.rows";

    /**
     * The final identifier that is used by the default renders to reference the style of the edges of the rows of the list.
     */
    String STYLE_EDGE = "list.edge";

    /**
     * The final identifier that is used by the default renders to reference the style of the outer edges of the list.
     */
    String STYLE_EDGE_OUTER = "list.edge.outer";

    /**
     * The final identifier that is used by the default renders to reference the placeholder text that appears when no rows are shown.
     */
    String STYLE_PLACEHOLDER = "list.placeholder";

    /**
     * The final identifier that is used by the default renders to reference the drop insertion mark shown while a drag hovers over the
     * list.
     */
    String STYLE_DROP = "list.drop";

    /**
     * The height of the drop insertion mark, in pixels.
     */
    float DROP_MARK_HEIGHT = 2.0f;

    /**
     * The final identifier that is used by the default renders to reference the padding of the cells that make up the list.
     */
    String STYLE_CELL_PADDING = "list.cell.padding";

    /**
     * The final identifier that is used by the default renders to reference the time-out of successive keys in a type-ahead.
     */
    String STYLE_TYPEAHEAD_TIMEOUT = "list.typeahead.timeout";

    /**
     * The default time-out of successive keys in a type-ahead, in milliseconds.
     */
    long DEFAULT_TYPEAHEAD_TIMEOUT = 1000L;

    /**
     * The key of the state that is generated when a row in the list is selected.
     */
    String STATE_SELECTED = "selected";

    /**
     * The key of the state that is generated when a row in the list is hovered.
     */
    String STATE_ROW_HOVERED = "row_hovered";

    /**
     * Whether the list will attach backgrounds to each row based upon the row state.
     *
     * @return Whether the list draws row backgrounds
     */
    boolean hasRowBackgrounds();

    /**
     * Sets whether the list will attach backgrounds to each row based upon the row state.
     *
     * @param rowBackgrounds Whether the list draws row backgrounds
     * @return This, for chaining
     */
    ListView<T> setRowBackgrounds(boolean rowBackgrounds);

    /**
     * {@inheritDoc}
     */
    @Override
    ListView<T> setItems(List<? extends T> items);

    /**
     * {@inheritDoc}
     */
    @Override
    ListView<T> refresh();

    /**
     * {@inheritDoc}
     */
    @Override
    ListView<T> setCellFactory(Function<? super T, ? extends Component<?>> cellFactory);

    /**
     * Sets the {@link Function type-ahead function} used to match keyboard presses to items. The keys that are typed within
     * {@link #STYLE_TYPEAHEAD_TIMEOUT the configured time-out} of each other are matched against the text that this function resolves
     * for each item.
     *
     * @param typeAhead The type-ahead function to use
     * @return This, for chaining
     */
    ListView<T> setTypeAhead(Function<? super T, ?> typeAhead);

    /**
     * {@inheritDoc}
     */
    @Override
    ListView<T> select(int index);

    /**
     * {@inheritDoc}
     */
    @Override
    ListView<T> selectItem(T item);
}
