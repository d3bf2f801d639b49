package org.renvebex.strata.api.control.collection;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.item.Activatable;
import org.renvebex.strata.api.control.attribute.item.CellEditing;
import org.renvebex.strata.api.control.attribute.item.CellSource;
import org.renvebex.strata.api.control.attribute.item.ItemSource;
import org.renvebex.strata.api.control.attribute.item.MultiSelection;
import org.renvebex.strata.api.control.attribute.item.RowView;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.text.Text;

/**
 * A hierarchical view of items, where the children of each item are resolved by the {@link #setChildren(Function) children function}
 * and shown indented beneath it.
 *
 * @param <T> The value type used by the tree
 */
public interface TreeView<T> extends Component<TreeView<T>>, Focusable<TreeView<T>>, HasCursor<TreeView<T>>, HasTooltip<TreeView<T>>,
        HasContextMenu<TreeView<T>>, ItemSource<T, TreeView<T>>, CellSource<T, TreeView<T>>, MultiSelection<T, TreeView<T>>,
        Activatable<TreeView<T>>, RowView<TreeView<T>>, CellEditing<T, TreeView<T>> {

    /**
     * The final identifier that is used by the default renders to reference the expand arrow of the tree.
     */

    String STYLE_ARROW = "tree.arrow";

    /**
     * The default width of the expand arrow of the tree.
     */

    float ARROW_WIDTH = 12.0f;

    /**
     * The default per-depth indent of tree rows, in pixels.
     */

    float DEFAULT_INDENT = 10.0f;

    /**
     * Typed request to change whether one item is shown with its child rows.
     */

    EventType<ValueRequestEvent<TreeView<?>, Expansion<?>>> EXPAND = EventType.valueRequest("tree_view.expand");

    /**
     * Typed notification that one item changed its expansion state.
     */

    EventType<ValueEvent<TreeView<?>, Expansion<?>>> EXPANDED = EventType.valueReport("tree_view.expanded");

    /**
     * {@inheritDoc}
     */
    @Override
    List<T> items();

    /**
     * {@inheritDoc}
     */
    @Override
    TreeView<T> setItems(List<? extends T> items);

    /**
     * Sets the children resolver for this tree. Use {@link #refresh()} to adjust the view.
     *
     * @param children The children resolver to use
     * @return This, for chaining
     */

    TreeView<T> setChildren(Function<? super T, ? extends List<? extends T>> children);

    /**
     * Sets the predicate used to determine whether an item has children.
     *
     * @param hasChildren Whether an item has any children to draw
     * @return This, for chaining
     */

    TreeView<T> setHasChildren(Predicate<? super T> hasChildren);

    /**
     * {@inheritDoc}
     */
    @Override
    TreeView<T> refresh(T item);

    /**
     * {@inheritDoc}
     */
    @Override
    TreeView<T> setCellFactory(Function<? super T, ? extends Component<?>> cellFactory);

    /**
     * {@inheritDoc}
     */
    @Override
    TreeView<T> refresh();

    /**
     * Whether an item is currently shown with its child rows.
     *
     * @param item The item to check
     * @return Whether the item is shown with its child rows
     */

    boolean isExpanded(T item);

    /**
     * Changes whether an item is shown with its child rows.
     *
     * @param item The item to expand, or collapse
     * @param expanded Whether the item should show its child rows
     * @return This, for chaining
     */

    TreeView<T> setExpanded(T item, boolean expanded);

    /**
     * Expands all nodes in the tree.
     *
     * @return This, for chaining
     */

    TreeView<T> expandAll();

    /**
     * Collapses all nodes in the tree.
     *
     * @return This, for chaining
     */

    TreeView<T> collapseAll();

    /**
     * The items that are currently shown as rows of the tree.
     *
     * @return The items currently shown as rows
     */

    List<T> shownItems();

    /**
     * The indentation depth of the item at the index in the {@link #shownItems() shown items} list, where 0 applies to all root items,
     * 1 applies to the children of the root items, and so on.
     *
     * @param index The index of the item to return the depth for
     * @return The indentation depth of the item at the index in the shown items list
     */

    int depth(int index);

    /**
     * The indentation in pixels applied per depth level, to each row.
     * <p>
     * The default value is {@link #DEFAULT_INDENT}
     *
     * @return The indentation in pixels applied per depth level
     */

    float indent();

    /**
     * Sets the indentation in pixels applied per depth level. Set to zero to disable indentation.
     *
     * @param indent Indentation in pixels applied per depth level to each row
     * @return This, for chaining
     */

    TreeView<T> setIndent(float indent);

    /**
     * {@inheritDoc}
     */
    @Override
    TreeView<T> setPlaceholder(Text placeholder);

    /**
     * Sets the {@link Function type-ahead function} used to match keyboard presses to items.
     *
     * @param typeAhead The type-ahead function to use
     * @return This, for chaining
     */

    TreeView<T> setTypeAhead(Function<? super T, ?> typeAhead);

    /**
     * Redeclared without javadoc and without narrowing the return type. The contract is the
     * inherited one.
     */
    @Override
    int selectedIndex();

    /**
     * Also redeclared as inherited, still returning Optional<T>.
     */
    @Override
    Optional<T> selected();

    /**
     * {@inheritDoc}
     */
    @Override
    TreeView<T> select(int index);

    /**
     * {@inheritDoc}
     */

    @Override
    TreeView<T> selectItem(T item);

    /**
     * The requested expansion state for one item.
     *
     * @param item The item whose expansion changed
     * @param expanded Whether the item should be expanded
     * @param <T> The value type used by the tree
     */

    record Expansion<T>(T item, boolean expanded) {
    }
}
