package org.renvebex.strata.api.control.collection;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.item.Activatable;
import org.renvebex.strata.api.control.attribute.item.CellEditing;
import org.renvebex.strata.api.control.attribute.item.ItemSource;
import org.renvebex.strata.api.control.attribute.item.MultiSelection;
import org.renvebex.strata.api.control.attribute.item.RowView;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.layout.GridLength;
import org.renvebex.strata.api.layout.ScrollPanel;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;

/**
 * A {@link List} of items, with {@link TableColumn} columns and supporting selection between rows in the grid.
 *
 * @param <T> The value type used by the table
 */
public interface TableView<T> extends Component<TableView<T>>, Focusable<TableView<T>>, HasCursor<TableView<T>>,
        HasTooltip<TableView<T>>, HasContextMenu<TableView<T>>, ItemSource<T, TableView<T>>, MultiSelection<T, TableView<T>>,
        Activatable<TableView<T>>, RowView<TableView<T>>, CellEditing<T, TableView<T>> {

    /**
     * The final identifier that is used by the default renders to reference the header column of the table.
     */
    String STYLE_HEADER = "table.header";

    /**
     * The final identifier that is used by the default renders to reference the mouse hover style of the header column of the table.
     */
    String STYLE_HEADER_HOVERED = "table.header.hovered";

    /**
     * The final identifier that is used by the default renders to reference the text of the header column of the table.
     */
    String STYLE_HEADER_TEXT = "table.header.text";

    /**
     * The final identifier that is used by the default renders to reference the grid area of the table.
     */
    String STYLE_GRID = "table.grid";

    /**
     * The final identifier that is used by the default renders to reference the padding of the table's header.
     */
    String STYLE_HEADER_PADDING = "table.header.padding";

    /**
     * The final identifier that is used by the default renders to reference the height of the table's header.
     */
    String STYLE_HEADER_HEIGHT = "table.header.height";

    /**
     * The default height of the table's header.
     */
    float DEFAULT_HEADER_HEIGHT = 20.0f;

    /**
     * Typed request for a new top-level sort state.
     */
    EventType<ValueRequestEvent<TableView<?>, Sort>> SORT = EventType.valueRequest("table_view.sort");

    /**
     * Typed notification that the active sort state has changed.
     */
    EventType<ValueEvent<TableView<?>, Sort>> SORTED = EventType.valueReport("table_view.sorted");

    /**
     * Top-level active sort state.
     */
    PropertyKey<TableView<?>, Sort> SORT_ORDER = PropertyKey.of("table_view.sort_order", TableView::currentSort, TableView::applySort,
            SORTED);

    /**
     * Typed request for a new multi-column sort order.
     */
    EventType<ValueRequestEvent<TableView<?>, List<TableView.Sort>>> SORT_MANY = EventType.valueRequest("table_view.sort_many");

    /**
     * Typed notification that the active multi-column sort order has changed.
     */
    EventType<ValueEvent<TableView<?>, List<TableView.Sort>>> SORTED_MANY = EventType.valueReport("table_view.sorted_many");

    /**
     * A requested width for a table column.
     *
     * @param column The column that the width applies to
     * @param width The target width of the column, in pixels
     */
    record ColumnWidth(TableColumn<?> column, float width) {
    }

    /**
     * Typed request for a new width of a single column.
     */
    EventType<ValueRequestEvent<TableView<?>, TableView.ColumnWidth>> RESIZE_COLUMN = EventType.valueRequest("table_view.resize_column");

    /**
     * Typed notification that a single column has been resized.
     */
    EventType<ValueEvent<TableView<?>, TableView.ColumnWidth>> COLUMN_RESIZED = EventType.valueReport("table_view.column_resized");

    /**
     * A requested new index for a table column.
     *
     * @param column The column to move
     * @param index The target index of the column
     */
    record ColumnMove(TableColumn<?> column, int index) {
    }

    /**
     * Typed request to move a column to another index in the table view.
     */
    EventType<ValueRequestEvent<TableView<?>, TableView.ColumnMove>> MOVE_COLUMN = EventType.valueRequest("table_view.move_column");

    /**
     * Typed notification that the column has been moved to another position in the table view.
     */
    EventType<ValueEvent<TableView<?>, ColumnMove>> COLUMN_MOVED = EventType.valueReport("table_view.column_moved");

    /**
     * The columns that are attached to this table.
     *
     * @return The columns inside this table
     */
    List<TableColumn<T>> columns();

    /**
     * Adds a column to the end of the list of columns of the table.
     *
     * @param column The column to add to the end of the table
     * @return This, for chaining
     */
    TableView<T> addColumn(TableColumn<T> column);

    /**
     * Inserts a column into the list of columns of the table at a specific index.
     *
     * @param index The index that the column should be added at
     * @param column The column to add to the table
     * @return This, for chaining
     */
    TableView<T> addColumn(int index, TableColumn<T> column);

    /**
     * Removes a column from the table.
     *
     * @param column The column to remove from the table
     * @return This, for chaining
     */
    TableView<T> removeColumn(TableColumn<T> column);

    /**
     * Adds a new column to the table with the specified title and width.
     *
     * @param title The text that will show up in the header of the table
     * @param width The width of the column
     * @param cellFactory The cell factory that produces cells for the items of the column
     * @return This, for chaining
     */
    TableView<T> addColumn(Text title, GridLength width, Function<? super T, ? extends Component<?>> cellFactory);

    /**
     * Adds a new column to the table with the specified title and width.
     *
     * @param title The text that will show up in the header of the table
     * @param width The width of the column
     * @param cellFactory The cell factory that produces cells for the items of the column
     * @return This, for chaining
     */
    default TableView<T> addColumn(String title, GridLength width, Function<? super T, ? extends Component<?>> cellFactory) {
        // Converts the title with Text.of and delegates, so implementations only handle the Text
        // overload.
        return this.addColumn(Text.of(title), width, cellFactory);
    }

    /**
     * Adds a new text column to the table with the specified title and width. The cells of the column show the result of the text
     * function for each item.
     *
     * @param title The text that will show up in the header of the table
     * @param width The width of the column
     * @param text The text function that ascribes a text value to an item
     * @return This, for chaining
     */
    TableView<T> addTextColumn(Text title, GridLength width, Function<? super T, ?> text);

    /**
     * Adds a new text column to the table with the specified title and width. The cells of the column show the result of the text
     * function for each item.
     *
     * @param title The text that will show up in the header of the table
     * @param width The width of the column
     * @param text The text function that ascribes a text value to an item
     * @return This, for chaining
     */
    default TableView<T> addTextColumn(String title, GridLength width, Function<? super T, ?> text) {
        // Same delegation as addColumn: the string title becomes Text and is passed to the Text
        // overload.
        return this.addTextColumn(Text.of(title), width, text);
    }

    /**
     * Sorts the items of the table according to a comparator from a column.
     *
     * @param column The column to order by, or {@code null} to remove sorting
     * @param ascending Whether the sort should be ascending
     * @return This, for chaining
     */
    TableView<T> sortBy(TableColumn<T> column, boolean ascending);

    /**
     * Replaces the active sort order.
     *
     * @param sorts The sort operations to apply
     * @return This, for chaining
     */
    TableView<T> sortBy(List<TableView.Sort> sorts);

    /**
     * The currently active sort order.
     *
     * @return The currently active sort order
     */
    List<TableView.Sort> sortOrder();

    /**
     * Gets the scroll policy on the horizontal axis.
     *
     * @return The scroll policy on the horizontal axis
     */
    ScrollPanel.ScrollPolicy horizontalPolicy();

    /**
     * Sets the scroll policy on the horizontal axis.
     *
     * @param policy The scroll policy on the horizontal axis
     * @return This, for chaining
     */
    TableView<T> setHorizontalPolicy(ScrollPanel.ScrollPolicy policy);

    /**
     * The current x-offset that the table columns are scrolled to.
     *
     * @return The scroll position
     */
    float scrollX();

    /**
     * The column that is currently being used to sort the items of the table.
     *
     * @return The column currently used to sort the items of the table
     */
    Optional<TableColumn<T>> sortColumn();

    /**
     * Whether the selected {@link #sortColumn() column} is in an ascending or descending sort method.
     *
     * @return Whether the selected column is in an ascending or descending sort method
     */
    boolean isSortAscending();

    /**
     * {@inheritDoc}
     */
    @Override
    List<T> items();

    /**
     * The filtered and sorted view of the items that the table has.
     *
     * @return The filtered items of the table view
     * @see #items() The items that the table has, disregarding filters
     */
    List<T> shownItems();

    /**
     * {@inheritDoc}
     */
    @Override
    TableView<T> setItems(List<? extends T> items);

    /**
     * {@inheritDoc}
     */
    @Override
    TableView<T> refresh();

    /**
     * Sets the {@link Function type-ahead function} used to match keyboard presses to items. The keys that are typed are matched against
     * the text that this function resolves for each item.
     *
     * @param typeAhead The type-ahead function to use
     * @return This, for chaining
     */
    TableView<T> setTypeAhead(Function<? super T, ?> typeAhead);

    /**
     * {@inheritDoc}
     */
    @Override
    int selectedIndex();

    /**
     * {@inheritDoc}
     */
    @Override
    TableView<T> select(int index);

    /**
     * {@inheritDoc}
     */
    @Override
    TableView<T> selectItem(T item);

    /**
     * Converts the sort column and direction of a table into a sort operation.
     *
     * @param table The table to convert
     * @return The sort that represents the table, or {@code null} if the table is not sorted
     */
    private static TableView.Sort currentSort(TableView<?> table) {
        // This is the getter half of SORT_ORDER. With no sort column the result is null rather
        // than a Sort, and applySort reads null back as "remove sorting". This lets an unsorted
        // state round-trip through the property.
        return table.sortColumn()
                .map(column -> new TableView.Sort(column, table.isSortAscending()))
                .orElse(null);
    }

    /**
     * Applies a sort operation to the table. A missing sort or column removes sorting.
     *
     * @param table The table to apply this sort to
     * @param sort The sort to apply
     * @param <T> The type of value used in the table
     */
    @SuppressWarnings("unchecked")
    private static <T> void applySort(TableView<T> table, TableView.Sort sort) {
        // Both a null sort and a Sort whose column is null clear sorting. A Sort record never
        // checks its column, so either form can arrive here.
        if (sort == null || sort.column() == null) {
            // The ascending flag is meaningless when clearing, so true is passed as a fixed value.
            table.sortBy(null, true);
        } else {
            // Sort stores TableColumn<?>, so this cast to the table's type is unchecked and
            // nothing verifies at this point that the column belongs to this table.
            table.sortBy((TableColumn<T>) sort.column(), sort.ascending());
        }
    }

    /**
     * A column in the table is sorted based upon a value.
     *
     * @param column The column that the table is sorted against
     * @param ascending Whether the sort was ascending against the column
     */
    record Sort(TableColumn<?> column, boolean ascending) {
    }
}
