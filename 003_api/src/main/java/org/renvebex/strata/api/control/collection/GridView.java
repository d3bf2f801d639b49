package org.renvebex.strata.api.control.collection;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.attribute.item.Activatable;
import org.renvebex.strata.api.control.attribute.item.CellBinder;
import org.renvebex.strata.api.control.attribute.item.CellEditing;
import org.renvebex.strata.api.control.attribute.item.CellSource;
import org.renvebex.strata.api.control.attribute.item.ItemSource;
import org.renvebex.strata.api.control.attribute.item.MultiSelection;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;

/**
 * A two-dimensional collection of component cells laid out in a grid. Each cell holds a {@link Component component} produced by the
 * cell factory.
 * <p>
 * Selection and activation are tracked by item index.
 *
 * @param <T> The value type used by the grid
 *
 * @see CellBinder To understand how to maintain the contents of a cell dynamically
 */
public interface GridView<T> extends Component<GridView<T>>, Focusable<GridView<T>>, HasCursor<GridView<T>>, HasTooltip<GridView<T>>,
        HasContextMenu<GridView<T>>, ItemSource<T, GridView<T>>, CellSource<T, GridView<T>>, MultiSelection<T, GridView<T>>,
        Activatable<GridView<T>>, CellEditing<T, GridView<T>> {

    /**
     * Typed request for a mouse click on a cell of the grid.
     */
    EventType<ValueRequestEvent<GridView<?>, Click<?>>> CLICK = EventType.valueRequest("grid_view.click");

    /**
     * Typed notification that a cell of the grid was clicked.
     */
    EventType<ValueEvent<GridView<?>, Click<?>>> CLICKED = EventType.valueReport("grid_view.clicked");


    /**
     * The final identifier that is used by the default renders to reference the focus style of the grid.
     */
    String STYLE_FOCUS = "grid.focus";

    /**
     * The final identifier that is used by the default renders to reference the style associated with the cells that make up the grid.
     */
    String STYLE_CELL = "grid.cell";

    /**
     * The final identifier that is used by the default renders to reference the mouse hover style of the cells that make up the grid.
     */
    String STYLE_CELL_HOVERED = "grid.cell.hovered";

    /**
     * The final identifier that is used by the default renders to reference the mouse hover style of the background.
     */
    String STYLE_CELL_HOVERED_BACK = "grid.cell.hovered.back";

    /**
     * The final identifier that is used by the default renders to reference a temporarily highlighted style of the cells that make up
     * the grid.
     */
    String STYLE_CELL_HIGHLIGHT = "grid.cell.highlight";

    /**
     * The final identifier that is used by the default renders to reference the selection style for grid cells.
     */
    String STYLE_CELL_SELECTED = "grid.cell.selected";

    /**
     * The final identifier that is used by the default renders to reference the padding of the cells that make up the grid.
     */
    String STYLE_CELL_PADDING = "grid.cell.padding";

    /**
     * The final identifier that is used by the default renders to reference the size of the cells that make up the grid.
     */
    String STYLE_CELL_SIZE = "grid.cell.size";

    /**
     * The final identifier that is used by the default renders to reference the spacing between the cells of the grid.
     */
    String STYLE_SPACING = "grid.spacing";

    /**
     * The final identifier that is used by the default renders to reference the padding of the grid.
     */
    String STYLE_PADDING = "grid.padding";

    /**
     * The default size of the cells in the grid.
     */
    float DEFAULT_CELL_SIZE = 18.0f;

    /**
     * The default number of columns in a grid.
     */
    int DEFAULT_COLUMNS = 9;

    /**
     * {@inheritDoc}
     */
    @Override
    List<T> items();

    /**
     * {@inheritDoc}
     */
    @Override
    GridView<T> setItems(List<? extends T> items);

    /**
     * Gets the item that currently sits at the flat index.
     *
     * @param index The flat index to request
     * @return The item currently located at the index
     */
    T item(int index);

    /**
     * Sets the item located at the flat index to the specified item.
     *
     * @param index The flat index to set the item into
     * @param item The item to add to the grid
     * @return This, for chaining
     */
    GridView<T> setItem(int index, T item);

    /**
     * Sets the {@link Function cell factory} used to request {@link Component cell components}.
     *
     * @param cellFactory The cell factory to use
     * @return This, for chaining
     */
    @Override
    GridView<T> setCellFactory(Function<? super T, ? extends Component<?>> cellFactory);

    /**
     * Sets the {@link CellBinder cell binder} used to bind items to {@link Component cell components}.
     *
     * @param cellBinder The cell binder to use
     * @return This, for chaining
     * @param <C> The element type of the component for each cell
     */
    <C extends Component<?>> GridView<T> setCellBinder(CellBinder<? super T, C> cellBinder);

    /**
     * Sets the {@link Span per-item span function} used to resolve the spanning box for each item. A {@link Span} resolves to {@link
     * Span#NONE} for items that should not be shown in the grid.
     *
     * @param spans The spanning function to use
     * @return This, for chaining
     */
    GridView<T> setSpans(Function<? super T, Span> spans);

    /**
     * Resolves the spanning box for an item.
     *
     * @param index The index of the item to get the span for
     * @return The span that the item occupies
     */
    Span span(int index);

    /**
     * Resolves the index of the top-left (anchor) cell of the spanning box that an item occupies. The anchor of an un-spanned item is the
     * item's owning cell.
     *
     * @param index The index of the item to get the anchor for
     * @return The index of the anchor cell of the spanning box
     */
    int anchorOf(int index);

    /**
     * Resolves the flat index of the item whose view covers the cell located at the coordinate.
     *
     * @param x The viewport x-coordinate to request the index for
     * @param y The viewport y-coordinate to request the index for
     * @return The flat index of the item that is responsible for the view at the coordinate, -1 if there is no item.
     */
    int indexAt(float x, float y);

    /**
     * Sets the {@link Function cell tooltip factory} used to request default cell {@link Tooltip tooltips}.
     *
     * @param tooltips The tooltip factory to use
     * @return This, for chaining
     */
    GridView<T> setTooltips(Function<? super T, Tooltip> tooltips);

    /**
     * The number of columns of the grid.
     * <p>
     * The default value is {@link #DEFAULT_COLUMNS}
     *
     * @return The number of columns of the grid
     */
    int columns();

    /**
     * Sets the number of columns of the grid.
     *
     * @param columns The number of columns of the grid.
     * @return This, for chaining
     */
    GridView<T> setColumns(int columns);

    /**
     * The width and height of the cells of the grid.
     * <p>
     * The default value is {@link #DEFAULT_CELL_SIZE}
     *
     * @return The width and height of the cells of the grid
     */
    float cellSize();

    /**
     * Sets the width and height of the cells of the grid.
     *
     * @param cellSize The width and height of the cells of the grid
     * @return This, for chaining
     */
    GridView<T> setCellSize(float cellSize);

    /**
     * The spacing between the cells of the grid, in pixels.
     *
     * @return The spacing between the cells of the grid
     */
    float spacing();

    /**
     * Sets the spacing between the cells of the grid, in pixels.
     *
     * @param spacing The spacing between the cells of the grid
     * @return This, for chaining
     */
    GridView<T> setSpacing(float spacing);

    /**
     * Whether this grid view is selectable by the user. Programmatic selection such as {@link #select(int)} is not affected.
     *
     * @return Whether this grid view is selectable by the user
     */
    boolean isSelectable();

    /**
     * Sets whether this grid view is selectable by the user.
     *
     * @param selectable Whether this grid view is selectable by the user
     * @return This, for chaining
     */
    GridView<T> setSelectable(boolean selectable);

    /**
     * Selects the cell at the specified index.
     *
     * @param index The index to select
     * @return This, for chaining
     */
    @Override
    GridView<T> select(int index);

    /**
     * The number of pixels that this grid view is scrolled downwards.
     *
     * @return The number of pixels that this grid view is scrolled downwards
     */
    float scrollY();

    /**
     * Sets the number of pixels that this grid view is scrolled downwards.
     *
     * @param scrollY The number of pixels that this grid view is scrolled downwards
     * @return This, for chaining
     */
    GridView<T> setScrollY(float scrollY);

    /**
     * Scrolls an item into view.
     *
     * @param index The index to scroll into view
     * @return This, for chaining
     */
    GridView<T> scrollToIndex(int index);

    /**
     * The index of the item that the mouse currently hovers.
     *
     * @return The index of the item that the mouse currently hovers
     */
    int hoveredIndex();

    /**
     * Carries the clicked index, its item, the mouse button and the held modifiers in CLICK
     * requests and CLICKED reports.
     */
    record Click<T>(int index, T item, MouseButton button, Modifiers modifiers) {
        /**
         * Only button and modifiers are checked. Index and item are left unchecked, so an item may
         * be null.
         */
        public Click {
            Objects.requireNonNull(button, "button");
            Objects.requireNonNull(modifiers, "modifiers");
        }
    }

    /**
     * The size of an item's box in cells, counted in columns and rows from the anchor cell that
     * anchorOf resolves.
     */
    record Span(int columns, int rows) {

        /**
         * This shared 1x1 instance is what of(1, 1) returns. Records compare by their components,
         * so equals holds against any other 1x1 span either way.
         */
        public static final Span ONE = new Span(1, 1);

        /**
         * The inactive span, for items that are not shown in the grid.
         */
        public static final Span NONE = new Span(0, 0);

        /**
         * The canonical constructor must still accept 0x0 so that NONE can exist. The public
         * factory of() is stricter and never produces it.
         */
        public Span {
            // Rejects negative sizes and half-empty spans such as 0x3 or 2x0. Either both sides
            // are zero (NONE) or both are at least one.
            if (columns < 0 || rows < 0 || (columns == 0) != (rows == 0)) {
                throw new IllegalArgumentException("A span covers at least one column and one row: " + columns + "x" + rows);
            }
        }

        /**
         * Factory for visible spans only. It cannot produce NONE, so hidden items must use the
         * constant itself.
         */
        public static Span of(int columns, int rows) {
            // Zero is refused here even though the constructor allows 0x0. This keeps callers from
            // building an empty span by accident.
            if (columns < 1 || rows < 1) {
                throw new IllegalArgumentException("A span covers at least one column and one row: " + columns + "x" + rows);
            }
            // 1x1 requests reuse ONE instead of allocating. Any other size, for example of(2, 3),
            // creates a new instance.
            return columns == 1 && rows == 1 ? ONE : new Span(columns, rows);
        }
    }
}
