package org.renvebex.strata.core.control.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.item.CellEditor;
import org.renvebex.strata.api.control.attribute.item.SelectionMode;
import org.renvebex.strata.api.control.collection.TreeView;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.layout.Flow;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

/**
 * A {@link TreeView} that shows its visible nodes as the rows of a list.
 */
public final class TreeViewImpl<T> extends ListBackedControl<T, TreeViewImpl.Entry<T>, TreeView<T>> implements TreeView<T> {
    private static final Paint DEFAULT_ARROW = Paint.solid(0xFFA0A0A0);

    private final ComponentFactoryImpl ui;
    private final Set<Object> expanded;
    private List<T> roots;
    private List<Entry<T>> entries;
    private List<T> shown;
    private Function<? super T, ? extends List<? extends T>> children;
    private Predicate<? super T> hasChildren;
    private final Map<Object, List<? extends T>> kept;
    private Function<? super T, ? extends Component<?>> cellFactory;
    private CellEditor<T> cellEditor;
    private Function<? super T, ?> keyFunction;
    private float indent;
    private Paint arrow;
    /** Set while selection is moved on purpose, so that it fires no events of its own. */
    private boolean quiet;

    /**
     * Creates a tree whose rows are drawn by {@code cellFactory}.
     */
    public TreeViewImpl(final ComponentFactoryImpl ui, final Function<? super T, ? extends Component<?>> cellFactory) {
        super(ui);
        this.ui = ui;
        this.expanded = new HashSet<>();
        this.roots = List.of();
        this.entries = List.of();
        this.shown = List.of();
        this.children = v -> List.of();
        this.kept = new HashMap<>();
        this.cellFactory = Objects.requireNonNull(cellFactory, "cellFactory");
        this.keyFunction = Function.identity();
        this.indent = 10f;
        this.arrow = DEFAULT_ARROW;

        this.list.setKeyFunction(entry -> this.keyFunction.apply(entry.item));
        this.list.setTypeAhead(Entry::item);

        addChild(list);
    }

    public List<T> items() {
        return this.roots;
    }

    @Override
    public TreeView<T> setItems(final List<? extends T> items) {
        final List<T> previous = this.roots;
        // The roots are copied before rebuilding, and restored if the rebuild throws, so a failing
        // provider leaves the tree as it was.
        this.roots = Items.copyOf(items);
        // Keys the tree remembered may belong to items that are no longer in it.
        this.kept.clear();
        try {
            // Rebuilding goes through changeSelection, so any selection the new items move is
            // reported once afterwards rather than row by row.
            rebuild();
        } catch (final RuntimeException | Error failure) {
            this.roots = previous;
            throw failure;
        }
        return this;
    }

    public TreeView<T> setChildren(final Function<? super T, ? extends List<? extends T>> children) {
        // Held so a provider that throws during the rebuild can be undone and the old one put
        // back.
        final Function<? super T, ? extends List<? extends T>> previous = this.children;
        this.children = Objects.requireNonNull(children, "children");
        // Kept answers came from the previous provider.
        this.kept.clear();
        try {
            rebuild();
        } catch (final RuntimeException | Error failure) {
            this.children = previous;
            throw failure;
        }
        return this;
    }

    @Override
    public TreeView<T> setCellFactory(final Function<? super T, ? extends Component<?>> cellFactory) {
        this.cellFactory = Objects.requireNonNull(cellFactory, "cellFactory");
        this.list.refresh();
        return this;
    }

    @Override
    public TreeView<T> setCellEditor(final CellEditor<T> editor) {
        this.cellEditor = editor;
        return this;
    }

    @Override
    boolean startEdit(final int row, final float x, final int codePoint, final Modifiers modifiers) {
        final CellEditor<T> editor = this.cellEditor;
        if (editor == null) {
            return false;
        }
        final T item = this.entries.get(row).item;
        // The editor is only opened once the EDIT_CELL handlers approve; the row is looked up
        // again then, since it may have been dropped or replaced meanwhile.
        request(EDIT_CELL, item, approved -> {
            final Component<?> slot = this.list.rowFor(row);
            // A row that is not a Row, or is no longer present, gets no editor, though true is
            // still returned for having asked.
            if (slot instanceof final Row<?> present) {
                final Row<T> target = (Row<T>) present;
                target.edit(this.session.begin(editor, item, value -> report(CELL_EDITED, value, item),
                        () -> this.list.dropRow(row), this::requestFocus));
                // Hold the position: nothing may select the row out from under the editor.
                this.list.pin(row);
                // Focus comes after pinning so the typed code point that started the edit reaches
                // an editor already held in place.
                this.session.focus(codePoint, modifiers);
            }
        });
        // True means an edit was requested, not that it began; handlers may still refuse.
        return true;
    }

    @Override
    public TreeView<T> setKeyFunction(final Function<? super T, ?> keyFunction) {
        // Rows are not rebuilt here, so new keys take effect on the next rebuild; expanded and
        // kept still hold keys from the old function until then.
        this.keyFunction = Objects.requireNonNull(keyFunction, "keyFunction");
        return this;
    }

    public TreeView<T> setTypeAhead(final Function<? super T, ?> name) {
        this.list.setTypeAhead(name == null ? null : entry -> name.apply(entry.item));
        return this;
    }

    public TreeView<T> setHasChildren(final Predicate<? super T> hasChildren) {
        final Predicate<? super T> previous = this.hasChildren;
        // Null is allowed and means children are asked for directly, with nothing kept between
        // rebuilds.
        this.hasChildren = hasChildren;
        // Kept answers were cached under the previous predicate.
        this.kept.clear();
        try {
            rebuild();
        } catch (final RuntimeException | Error failure) {
            this.hasChildren = previous;
            throw failure;
        }
        return this;
    }

    @Override
    public TreeView<T> refresh() {
        // Models change behind our back, so an answer the provider gave last time can't be trusted.
        this.kept.clear();
        rebuild();
        // Rows are refreshed as well, since the same items may now draw differently.
        this.list.refresh();
        return this;
    }

    @Override
    public TreeView<T> refresh(final T item) {
        // Only this item's children changed, and changed under this item's key.
        this.kept.remove(key(item));
        // Existing rows are not refreshed, only reflowed; cell content of unchanged rows stays.
        rebuild();
        return this;
    }

    private Object key(final T item) {
        return this.keyFunction.apply(item);
    }

    @Override
    Component<?> row(final Entry<T> entry) {
        return new Row<>(this.ui, this, entry);
    }

    @Override
    boolean reportsSelection() {
        // While tree-owned (re)population moves selection, it announces nothing.
        return !this.quiet;
    }

    private List<? extends T> childrenOf(final T item) {
        // Answers are cached only when a hasChildren predicate is set.
        if (this.hasChildren != null) {
            final Object key = key(item);
            final List<? extends T> kept = this.kept.get(key);
            if (kept != null) {
                return kept;
            }
            final List<? extends T> found = ask(item);
            this.kept.put(key, found);
            return found;
        }
        return ask(item);
    }

    private List<? extends T> ask(final T item) {
        final List<? extends T> found = this.children.apply(item);
        // A null answer from the provider is treated as no children.
        return found == null ? List.of() : found;
    }

    private boolean mayHaveChildren(final T item) {
        return this.hasChildren == null || this.hasChildren.test(item);
    }

    private void rebuild() {
        // Selection may shift when rows appear or vanish; the flatten runs quietly and the net
        // change is reported once.
        changeSelection(this::flattenShown);
    }

    /**
     * Runs a change that may move the selection, and afterwards reports once where it ended up.
     */
    private void changeSelection(final Runnable change) {
        // The quiet flag also tells the list not to report, so only this outermost level speaks.
        if (this.quiet) {
            // Nested: the outermost caller reports whatever the whole batch amounts to.
            change.run();
            return;
        }
        final int beforeIndex = this.list.selectedIndex();
        final Optional<T> before = selected();
        final List<Integer> beforeSet = this.list.selectedIndexes();
        final List<T> beforeItems = selectedItems();
        // Snapshots are taken before quiet is set; quiet is cleared in finally so a throwing
        // change never leaves events silenced.
        this.quiet = true;
        try {
            change.run();
        } finally {
            this.quiet = false;
        }
        // A batch applies several expansions, or repopulates, at once; what matters is where it lands.
        final List<Integer> set = this.list.selectedIndexes();
        // Both indexes and items are compared: rows shifting under an unchanged item, or items
        // changing under unchanged indexes, each count as a change.
        if (!set.equals(beforeSet) || !selectedItems().equals(beforeItems)) {
            report(SELECTED_MANY, set, beforeSet);
        }
        final int index = this.list.selectedIndex();
        // SELECTED_MANY is reported before SELECTED when both changed.
        if (index != beforeIndex || !selected().equals(before)) {
            report(SELECTED, index, beforeIndex);
        }
    }

    /**
     * Reports an EXPANDED event for each of {@code items}; does nothing when they are null.
     */
    private void reportExpansions(final List<T> items, final boolean expanded) {
        if (items == null) {
            return;
        }
        for (final T item : items) {
            report(EXPANDED, new TreeView.Expansion<>(item, expanded), new TreeView.Expansion<>(item, !expanded));
        }
    }

    private void flattenShown() {
        final List<Entry<T>> flat = new ArrayList<>();
        // Keys on the current descent path, so a model that loops back on itself can't recurse forever.
        final Set<Object> path = new HashSet<>();
        for (final T root : this.roots) {
            flatten(root, 0, flat, path);
        }
        // keyMoves is computed against the old rows before entries are replaced, so the list can
        // map old positions to new ones by key.
        final List<Entry<T>> entries = List.copyOf(flat);
        final List<T> items = new ArrayList<>(flat.size());
        for (final Entry<T> entry : flat) {
            items.add(entry.item);
        }
        final IntUnaryOperator moves = this.list.keyMoves(entries);
        this.entries = entries;
        this.shown = List.copyOf(items);
        this.list.replaceItems(entries, moves);
    }

    private void flatten(final T item, final int depth, final List<Entry<T>> into, final Set<Object> path) {
        final Object key = key(item);
        // A key met again further down its own path is shown once more, but without an arrow and
        // without descending, so a cyclic model still flattens finitely.
        if (path.contains(key)) {
            // Already on the path: shown as a leaf so the loop ends here.
            into.add(new Entry<>(item, depth, false));
            return;
        }

        final boolean open = this.expanded.contains(key);
        final List<? extends T> kids;
        if (this.hasChildren == null) {
            // Without a predicate, the children themselves decide whether the row is a parent.
            kids = childrenOf(item);
        } else if (!this.hasChildren.test(item)) {
            // The predicate says there are none; don't ask.
            kids = List.of();
        } else {
            // Only asked once the row is open; a closed one is shown as a parent.
            kids = open ? childrenOf(item) : null;
        }
        // A row whose children were not asked, kids null, still shows an arrow; e.g. a closed node
        // the predicate accepts is a parent even if it would turn out empty.
        into.add(new Entry<>(item, depth, kids == null || !kids.isEmpty()));
        if (open && kids != null && !kids.isEmpty()) {
            // The key is only on the path while its subtree is walked, so the same item may appear
            // under two different parents.
            path.add(key);
            for (final T child : kids) {
                flatten(child, depth + 1, into, path);
            }
            path.remove(key);
        }
    }

    public boolean isExpanded(final T item) {
        return this.expanded.contains(key(item));
    }

    public TreeView<T> setExpanded(final T item, final boolean expanded) {
        final Object key = key(item);
        // No change, no event: setting the current state reports nothing.
        if (expanded == this.expanded.contains(key)) {
            return this;
        }
        changeSelection(() -> {
            if (expanded) {
                this.expanded.add(key);
            } else {
                // Closing buries whatever was selected inside it; a selection can't be left
                // pointing at something that is no longer on screen.
                final int at = indexOf(key);
                int selected = this.list.selectedIndex();
                boolean inside = false;
                // Rows after the closing node belong to it only until one at its depth or
                // shallower appears; e.g. at depth 1, rows of depth 2, 3, 2 after it are inside, a
                // row of depth 1 ends the run.
                if (at >= 0 && selected > at) {
                    inside = true;
                    for (int i = at + 1; i <= selected; i++) {
                        if (this.entries.get(i).depth <= this.entries.get(at).depth) {
                            inside = false;
                            break;
                        }
                    }
                }
                this.expanded.remove(key);
                // In other selection modes the hidden selection is left to the list's own rebuild
                // by key.
                if (inside && this.list.selectionMode() == SelectionMode.SINGLE) {
                    // Move the selection onto the node being closed.
                    this.list.select(at);
                }
            }
            flattenShown();
            // The expansion is reported inside the batch, so listeners see it before the combined
            // selection event.
            report(EXPANDED, new TreeView.Expansion<>(item, expanded), new TreeView.Expansion<>(item, !expanded));
        });
        return this;
    }

    private int indexOf(final Object key) {
        return Items.indexOfKey(this.shown, this.keyFunction, key);
    }

    public TreeView<T> expandAll() {
        // Only collected when someone listens for EXPANDED.
        final List<T> opened = isHandled(EXPANDED) ? new ArrayList<>() : null;
        final List<T> pending = new ArrayList<>(this.roots);
        final Set<Object> seen = new HashSet<>();
        while (!pending.isEmpty()) {
            final T item = pending.removeLast();
            // Only items that may have children are asked for them.
            final List<? extends T> kids = mayHaveChildren(item) ? childrenOf(item) : List.<T>of();
            // A node is opened only if it has children; seen stops a looping model from being
            // walked twice.
            if (!kids.isEmpty() && seen.add(key(item))) {
                // Only nodes newly opened are reported; those already open stay silent.
                if (this.expanded.add(key(item)) && opened != null) {
                    opened.add(item);
                }
                pending.addAll(kids);
            }
        }
        changeSelection(() -> {
            flattenShown();
            reportExpansions(opened, true);
        });
        return this;
    }

    public TreeView<T> collapseAll() {
        // Collected before clearing, and only when someone listens for EXPANDED.
        final List<T> closed;
        if (isHandled(EXPANDED) && !this.expanded.isEmpty()) {
            closed = new ArrayList<>();
            collectExpanded(this.roots, new HashSet<>(), closed);
        } else {
            closed = null;
        }
        changeSelection(() -> {
            final int selected = this.list.selectedIndex();
            int index = selected;
            // Closing everything buries every selected descendant, so the selection moves up
            // to its top-level ancestor.
            while (index > 0 && this.entries.get(index).depth > 0) {
                index--;
            }
            if (index != selected && this.list.selectionMode() == SelectionMode.SINGLE) {
                this.list.select(index);
            }
            this.expanded.clear();
            flattenShown();
            reportExpansions(closed, false);
        });
        return this;
    }

    /**
     * Collects the expanded nodes reachable from {@code level}, visiting each key once.
     */
    private void collectExpanded(final List<? extends T> level, final Set<Object> seen, final List<T> into) {
        for (final T item : level) {
            final Object key = key(item);
            if (!seen.add(key)) {
                // Already visited.
                continue;
            }
            if (this.expanded.contains(key)) {
                into.add(item);
            }
            // Without a predicate every node is walked; with one, only expanded nodes that may have children.
            if (this.hasChildren != null && ((!this.expanded.contains(key) || !this.hasChildren.test(item)))) {
                continue;
            }
            collectExpanded(childrenOf(item), seen, into);
        }
    }

    public List<T> shownItems() {
        return this.shown;
    }

    public int depth(final int index) {
        return this.entries.get(index).depth;
    }

    public float indent() {
        return this.indent;
    }

    public TreeView<T> setIndent(final float indent) {
        // Written as !(indent >= 0) so NaN is rejected as well as negatives.
        if (!(indent >= 0f) || Float.isInfinite(indent)) {
            throw new IllegalArgumentException("Indent must be finite and not negative: " + indent);
        }
        this.indent = indent;
        this.list.refresh();
        return this;
    }

    public Optional<T> selected() {
        return this.list.selected().map(entry -> entry.item);
    }

    public List<T> selectedItems() {
        final List<T> items = new ArrayList<>();
        for (final Entry<T> entry : this.list.selectedItems()) {
            items.add(entry.item);
        }
        return items;
    }

    @Override
    public TreeView<T> selectItems(final Collection<? extends T> items) {
        // Items may be hidden under collapsed ancestors: find their paths first, open them,
        // then select by where each item landed.
        final List<List<T>> paths = new ArrayList<>(items.size());
        final Set<Object> found = new HashSet<>();
        for (final T item : items) {
            final List<T> path = new ArrayList<>();
            if (item != null && findPath(this.roots, key(item), path, new HashSet<>())) {
                paths.add(path);
                found.add(key(item));
            }
        }
        // Checked before anything is expanded, so a rejected call leaves the tree unchanged.
        if (found.size() > 1 && this.list.selectionMode() == SelectionMode.SINGLE) {
            throw new IllegalArgumentException("A tree in SINGLE mode selects at most one item: " + found.size() + " found");
        }
        changeSelection(() -> {
            final List<T> opened = new ArrayList<>();
            for (final List<T> path : paths) {
                // Every ancestor is expanded, or the target isn't something that can be selected.
                for (int i = 0; i < path.size() - 1; i++) {
                    // The last element of a path is the target itself, so it is not expanded.
                    if (this.expanded.add(key(path.get(i)))) {
                        opened.add(path.get(i));
                    }
                }
            }
            if (!opened.isEmpty()) {
                // Opening an ancestor is reported as an expansion of its own.
                flattenShown();
                reportExpansions(opened, true);
            }
            final List<Integer> indexes = new ArrayList<>(paths.size());
            for (final List<T> path : paths) {
                final int index = indexOf(key(path.getLast()));
                // A target whose key no longer shows after flattening is skipped rather than
                // selected as -1.
                if (index >= 0) {
                    indexes.add(index);
                }
            }
            this.list.selectIndexes(indexes);
        });
        return this;
    }

    @Override
    public TreeView<T> selectItem(final T item) {
        if (item == null) {
            // -1 clears the selection.
            this.list.select(-1);
            return this;
        }
        // The item may be hidden under collapsed ancestors; find the path to it first.
        final List<T> path = new ArrayList<>();
        // An item not in the model clears the selection instead of leaving the old one.
        if (!findPath(this.roots, key(item), path, new HashSet<>())) {
            this.list.select(-1);
            return this;
        }
        changeSelection(() -> {
            final List<T> opened = new ArrayList<>();
            for (int i = 0; i < path.size() - 1; i++) {
                if (this.expanded.add(key(path.get(i)))) {
                    opened.add(path.get(i));
                }
            }
            if (!opened.isEmpty()) {
                flattenShown();
                reportExpansions(opened, true);
            }
            this.list.select(indexOf(key(item)));
        });
        return this;
    }

    /**
     * Fills {@code path} with the chain from the top of {@code level} down to the node whose
     * key is {@code key}, and says whether there was one. Walks the model rather than what is shown.
     */
    private boolean findPath(final List<? extends T> level, final Object key, final List<T> path, final Set<Object> seen) {
        for (final T candidate : level) {
            final Object candidateKey = key(candidate);
            // The candidate is added before testing and removed on failure, so on success path
            // holds the roots-to-target chain, target last.
            path.add(candidate);
            if (Objects.equals(candidateKey, key)) {
                return true;
            }
            // Each key is descended into once, and only when it may have children.
            if (seen.add(candidateKey) && mayHaveChildren(candidate) && findPath(childrenOf(candidate), key, path, seen)) {
                return true;
            }
            path.removeLast();
        }
        return false;
    }

    /** Opens or closes the row that its toggle control belongs to. */
    void toggle(final Entry<T> entry) {
        userExpand(entry.item, !isExpanded(entry.item));
    }

    /**
     * Asks the EXPAND handlers, then applies the expansion they hand back.
     */
    private void userExpand(final T item, final boolean expanded) {
        // Handlers may alter or replace the requested expansion; only what they hand back is
        // applied.
        request(EXPAND, new TreeView.Expansion<>(item, expanded), value -> applyExpansion(value));
    }

    private void applyExpansion(final TreeView.Expansion<?> expansion) {
        // A null expansion or item from the handlers means no change.
        if (expansion == null || expansion.item() == null) {
            return;
        }
        // The expansion handed back names one of this tree's items.
        setExpanded((T) expansion.item(), expansion.expanded());
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.arrow = theme.paintOr("tree.arrow", DEFAULT_ARROW);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        return context.measure(this.list, availableWidth, availableHeight);
    }

    @Override
    protected void arrange(final ArrangeContext context, final Rect bounds) {
        context.arrange(this.list, bounds);
    }

    @Override
    protected void onKey(final KeyEvent event) {
        if (event.target() != this.list || !event.action().isDown() || event.modifiers().control() || event.modifiers().alt()) {
            return;
        }
        final int index = this.list.selectedIndex();
        if (index < 0) {
            return;
        }
        final Entry<T> entry = this.entries.get(index);
        switch (Flow.key(event.key(), isRightToLeft())) {
            case RIGHT:
                if (!entry.parent) {
                    return;
                }
                if (isExpanded(entry.item)) {
                    // Rows after an open parent are its children, so the next row is the first
                    // child; an open parent with no rows after it stays put.
                    if (index + 1 < this.entries.size()) {
                        // Already open: move to the first child.
                        this.list.keyMove(index + 1, event.modifiers().shift());
                    }
                } else {
                    userExpand(entry.item, true);
                }
                event.consume();
                break;
            case LEFT:
                if (entry.parent && isExpanded(entry.item)) {
                    userExpand(entry.item, false);
                    event.consume();
                } else {
                    int i = index - 1;
                    // The first earlier row shallower than this one is its parent; a top-level row
                    // has none and the key is still consumed.
                    while (i >= 0 && this.entries.get(i).depth >= entry.depth) {
                        i--;
                    }
                    if (i < 0) {
                        event.consume();
                    } else {
                        // Move to the parent row.
                        this.list.keyMove(i, event.modifiers().shift());
                        event.consume();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * One visible row: the item, its depth, and whether it shows an expand arrow.
     *
     * @param <T> the type of the value
     */
    record Entry<T>(T item, int depth, boolean parent) {
    }

    private static final class Row<T> extends BuiltInComposite<Row<T>> {
        private final TreeViewImpl<T> tree;
        private final Entry<T> entry;
        private Component<?> cell;
        // The arrow's lines, cached together with the state they were built for.
        private Rect[] arrowLines;
        private Rect arrowBounds;
        private boolean arrowOpen;
        private boolean arrowRightToLeft;

        Row(final ComponentFactoryImpl ui, final TreeViewImpl<T> tree, final Entry<T> entry) {
            super(ui);
            this.tree = tree;
            this.entry = entry;
            this.cell = tree.cellFactory.apply(entry.item);
            addContent(this.cell);
            setAnchor(Anchor.FILL);
        }

        /** Where the toggle starts: one indent for every level the row sits below the top. */
        private float arrowX(final Rect bounds) {
            return bounds.x() + this.entry.depth * this.tree.indent;
        }

        /**
         * Left edge of the toggle's box, mirrored within the row in right-to-left layouts.
         */
        private float arrowLeft(final Rect bounds) {
            final float x = arrowX(bounds);
            // In right-to-left the mirrored x is the box's right edge, so 12 is taken off to reach
            // its left.
            return isRightToLeft() ? Flow.mirrorX(x, bounds) - 12f : x;
        }

        @Override
        protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
            // A toggle's width per level, then its own 12, then the cell. A leaf keeps the same width, so
            // that cells line up whether or not they have an arrow in front of them.
            final float lead = this.entry.depth * this.tree.indent + 12f;
            final Size inner = context.measure(this.cell, Math.max(0f, availableWidth - lead), availableHeight);
            return new Size(lead + inner.width(), availableHeight);
        }

        void edit(final Component<?> editor) {
            removeChild(this.cell);
            this.cell = editor;
            addContent(editor);
            invalidateLayout();
        }

        @Override
        protected void arrange(final ArrangeContext context, final Rect bounds) {
            final boolean rightToLeft = isRightToLeft();
            final float x = rightToLeft ? bounds.x() : arrowX(bounds) + 12f;
            final float width = Math.max(0f, rightToLeft ? arrowLeft(bounds) - bounds.x() : bounds.right() - x);
            context.measure(this.cell, width, bounds.height());
            context.arrange(this.cell, new Rect(x, bounds.y(), width, bounds.height()));
        }

        @Override
        protected void paint(final Painter painter, final Rect bounds) {
            if (!this.entry.parent) {
                return;
            }
            final boolean open = this.tree.isExpanded(this.entry.item);
            final boolean rightToLeft = isRightToLeft();
            // Bounds are compared by identity, so a new Rect with equal values still rebuilds the
            // shapes.
            if (this.arrowLines == null || this.arrowBounds != bounds || this.arrowOpen != open || this.arrowRightToLeft != rightToLeft) {
                final float x = arrowLeft(bounds);
                final float closedX = x + 4f;
                final float closedY = bounds.y() + ((bounds.height() - 7f) * 0.5f);
                // A closed arrow points in the reading direction.
                this.arrowLines = open ? Shapes.down(x + 2.5f, bounds.y() + ((bounds.height() - 4f) * 0.5f))
                        : rightToLeft ? Shapes.left(closedX, closedY) : Shapes.right(closedX, closedY);
                this.arrowBounds = bounds;
                this.arrowOpen = open;
                this.arrowRightToLeft = rightToLeft;
            }
            Shapes.paint(painter, this.tree.arrow, this.arrowLines);
        }

        @Override
        protected void onClick(final PointerButtonEvent event) {
            if (event.button() != MouseButton.LEFT || !this.entry.parent) {
                return;
            }
            // Only a click on the toggle itself opens or closes the row.
            final float x = arrowLeft(bounds());
            // The toggle's box is 12 wide from its left edge, matching the space measure reserves
            // for it.
            if (event.x() >= x && event.x() < x + 12f) {
                this.tree.toggle(this.entry);
                event.consume();
            }
        }
    }
}
