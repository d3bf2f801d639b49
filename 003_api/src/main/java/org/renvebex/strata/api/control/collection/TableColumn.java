package org.renvebex.strata.api.control.collection;

import java.util.Comparator;
import java.util.Optional;
import java.util.function.Function;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.item.CellSource;
import org.renvebex.strata.api.control.attribute.text.Titled;
import org.renvebex.strata.api.layout.GridLength;

/**
 * Describes a single column of a {@link TableView table}, which is responsible for producing cells in the column. Columns are added to
 * a table via {@link TableView#addColumn(TableColumn)} or other methods on the table. This column inherits the {@link CellSource} in
 * order to control the cells that it creates.
 *
 * @param <T> The value type used by the table that owns the column
 */
public interface TableColumn<T> extends Titled<TableColumn<T>>, CellSource<T, TableColumn<T>> {

    /**
     * The width of the column within the table.
     *
     * @return The width of the column within the table
     */
    GridLength width();

    /**
     * Sets the width of the column within the table.
     *
     * @param width The width to set
     * @return This, for chaining
     */
    TableColumn<T> setWidth(GridLength width);

    /**
     * The minimum user-driven width of the column, in pixels.
     *
     * @return The minimum user-driven width, in pixels
     */
    float minWidth();

    /**
     * The maximum user-driven width of the column, in pixels.
     *
     * @return The maximum user-driven width, in pixels
     */
    float maxWidth();

    /**
     * Sets the minimum and maximum widths of the column, in pixels.
     *
     * @param minWidth The minimum user-driven width, in pixels
     * @param maxWidth The maximum user-driven width, in pixels
     * @return This, for chaining
     */
    TableColumn<T> setWidthLimits(float minWidth, float maxWidth);

    /**
     * Whether the user may resize the column.
     *
     * @return Whether the column is resizable
     */
    boolean isResizable();

    /**
     * Sets whether the user may resize the column.
     *
     * @param resizable Whether the column is resizable
     * @return This, for chaining
     */
    TableColumn<T> setResizable(boolean resizable);

    /**
     * Whether the user may reorder the column.
     *
     * @return Whether the column is movable
     */
    boolean isMovable();

    /**
     * Sets whether the user may reorder the column.
     *
     * @param movable Whether the column is movable
     * @return This, for chaining
     */
    TableColumn<T> setMovable(boolean movable);

    /**
     * Whether the column is shown within the table.
     *
     * @return Whether the column is shown
     */
    boolean isShown();

    /**
     * Sets whether the column is shown within the table.
     *
     * @param shown Whether the column is shown
     * @return This, for chaining
     */
    TableColumn<T> setShown(boolean shown);

    /**
     * Sets a text-based cell factory on this column.
     *
     * @param text The text to show within the column
     * @return This, for chaining
     */
    TableColumn<T> setCellText(Function<? super T, ?> text);

    /**
     * {@inheritDoc}
     */
    @Override
    TableColumn<T> setCellFactory(Function<? super T, ? extends Component<?>> cellFactory);

    /**
     * The comparator used to order the items when the column is interacted with to sort items. The comparator is empty when the column is
     * not sortable.
     *
     * @return The comparator used to order the items, or empty when the column is not sortable
     */
    Optional<Comparator<? super T>> comparator();

    /**
     * Sets the comparator used to order the items when an end-user interacts with the column to sort items.
     *
     * @param comparator The comparator used to order the items, or {@code null} to disable sorting for this column
     * @return This, for chaining
     */
    TableColumn<T> setComparator(Comparator<? super T> comparator);

    /**
     * Whether the column is sortable, and may be used to order the items of the table.
     *
     * @return Whether the column is sortable
     */
    default boolean isSortable() {
        // Sortability is derived from the comparator and has no separate flag. setComparator(null)
        // therefore makes this false, and any non-null comparator makes it true.
        return this.comparator().isPresent();
    }
}
