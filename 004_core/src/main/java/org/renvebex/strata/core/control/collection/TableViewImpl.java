package org.renvebex.strata.core.control.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.control.attribute.item.CellEditor;
import org.renvebex.strata.api.control.collection.TableColumn;
import org.renvebex.strata.api.control.collection.TableView;
import org.renvebex.strata.api.control.menu.Menu;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.event.input.ScrollEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.GridLength;
import org.renvebex.strata.api.layout.ScrollPanel;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.layout.ScrollTrack;
import org.renvebex.strata.core.layout.ThumbDrag;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.LayoutPass;
import org.renvebex.strata.core.text.TextLine;

/**
 * The default {@link TableView}. A sortable, resizable, reorderable, hideable column table over a virtualized list body:
 * the pinned header owns the column gestures (sort, resize, reorder, fit, visibility) and the body virtualizes rows as a
 * list view does, with typeahead, key navigation and key moves taken from the body.
 */
public final class TableViewImpl<T> extends ListBackedControl<T, T, TableView<T>> implements TableView<T> {
    /** The default header cell padding: vertical padding only, columns pack horizontally with no blank band between them. */
    public static final Insets DEFAULT_HEADER_PADDING = new Insets(4f, 0f, 4f, 0f);
    /** The extra header cell room, in Dp, a sortable column reserves for its indicator arrow. */
    public static final float ARROW_ROOM = 11f;
    /** The draggable band either side of a column's right edge, in Dp. */
    public static final float EDGE = 3f;
    /** The wheel rate of the horizontal scroll, in Dp per wheel tick. */
    public static final float SCROLL_RATE = 10f;
    /** The theme keys this table requires. */
    private static final Set<String> REQUIRED = Set.of("table.header");
    /** The horizontal scrollbar band, in Dp. */
    private static final float GUTTER = 8f;

    private final ComponentFactoryImpl ui;
    private final List<TableColumnImpl<T>> columns;
    private List<TableColumnImpl<T>> visible;
    private final Header header;
    private List<T> items;
    private List<T> shown;
    private int[] order;
    private List<TableView.Sort> sorts;
    private Function<? super T, ?> typeAheadName;
    private Insets headerPadding = DEFAULT_HEADER_PADDING;
    private final Map<TableColumnImpl<T>, Float> autoCells;
    private boolean autoStale;

    // The horizontal scroll. The header and every row lay out at the shared scrolled origin, rounded to a whole pixel.
    private ScrollPanel.ScrollPolicy horizontalPolicy;
    private final ScrollTrack hbar;
    private final ThumbDrag hThumbDrag;
    private boolean hbarShown;
    private float scrollX;
    private float maxScrollX;
    private float bodyWidth;
    private boolean arranged;
    private Rect hThumbRect;
    private float[] columnX;
    private float[] columnWidth;
    private float[] rowsColumnX;
    private float[] rowsColumnWidth;
    private float rowsScrollX;
    /** The truncated header titles, one per visible column. */
    private TextLine[] titles;
    /** The content-left origin the cells and their rules lay from: the body's inner x. */
    private float rowsX;
    /** The per-visible-column header cells and their interior rules, cached at arrange so the title pass is a single array walk. */
    private Rect[] headerCells;
    private Rect[] gridLines;
    private Paint headerPaint = Paint.NONE;
    private Paint headerHovered = Paint.NONE;
    private Paint grid = Paint.NONE;
    private TextStyle headerText = TextStyle.DEFAULT;
    /** The pinned header row's fixed height, in Dp, the theme's {@code table.header.height} metric. */
    private float headerHeight = 20f;
    /** The horizontal scroll thumb fill, the theme's {@code scroll.thumb} paint; {@link Paint#NONE} until a theme paints it. */
    private Paint thumb = Paint.NONE;
    /** The horizontal scroll thumb fill while dragged, the theme's {@code scroll.thumb.hovered}. */
    private Paint thumbHovered = Paint.NONE;
    /** The horizontal scroll track fill, the theme's {@code scroll.track} paint. */
    private Paint track = Paint.NONE;

    public TableViewImpl(ComponentFactoryImpl ui) {
        super(ui);
        this.ui = ui;
        this.columns = new ArrayList<>();
        this.visible = List.of();
        this.items = List.of();
        this.shown = List.of();
        this.order = new int[0];
        this.sorts = List.of();
        this.autoCells = new IdentityHashMap<>();
        this.autoStale = true;
        this.horizontalPolicy = ScrollPanel.ScrollPolicy.NEVER;
        this.hbar = new ScrollTrack(false);
        this.hThumbDrag = new ThumbDrag(this.hbar, false);
        this.hThumbRect = Rect.ZERO;
        this.columnX = new float[0];
        this.columnWidth = new float[0];
        this.rowsColumnX = new float[0];
        this.rowsColumnWidth = new float[0];
        this.titles = new TextLine[0];
        this.headerCells = new Rect[0];
        this.gridLines = new Rect[0];
        this.header = new Header(ui, this);
        this.addChild(this.header);
        this.addChild(this.list);
        this.list.setTypeAhead(this::typeAheadName);
    }

    // Columns.

    @Override
    public List<TableColumn<T>> columns() {
        return List.copyOf(this.columns);
    }

    @Override
    public TableView<T> addColumn(TableColumn<T> column) {
        return this.addColumn(this.columns.size(), column);
    }

    @Override
    public TableView<T> addColumn(int index, TableColumn<T> column) {
        final TableColumnImpl<T> impl = this.impl(column);
        // A bound of size + 1 allows the index equal to the size, which appends.
        Objects.checkIndex(index, this.columns.size() + 1);
        impl.setTable(this);
        this.columns.add(index, impl);
        return this.columnsChanged();
    }

    @Override
    public TableView<T> removeColumn(TableColumn<T> column) {
        // indexOf uses equals, while the sort lookups compare by identity.
        final int index = this.columns.indexOf(column);
        if (index < 0) {
            return this;
        }
        final TableColumnImpl<T> impl = this.columns.remove(index);
        impl.setTable(null);
        this.autoCells.remove(impl);
        // A removed column's sort rule is dropped, and the rows are re-sorted and reported.
        if (this.sortIndex(this.sorts, impl) >= 0) {
            this.applyOrder(this.without(impl));
        }
        return this.columnsChanged();
    }

    @Override
    public TableView<T> addColumn(Text title, GridLength width,
                                  Function<? super T, ? extends Component<?>> cellFactory) {
        return this.addColumn(new TableColumnImpl<T>(this.ui, title).setWidth(width).setCellFactory(cellFactory));
    }

    @Override
    public TableView<T> addTextColumn(Text title, GridLength width, Function<? super T, ?> text) {
        return this.addColumn(new TableColumnImpl<T>(this.ui, title).setWidth(width).setCellText(text));
    }

    private TableColumnImpl<T> impl(TableColumn<T> column) {
        if (column instanceof TableColumnImpl<?> impl) {
            return (TableColumnImpl<T>) impl;
        }
        throw new IllegalArgumentException(column + " is not a Strata table column");
    }

    private TableView<T> columnsChanged() {
        final List<TableColumnImpl<T>> next = new ArrayList<>(this.columns.size());
        for (TableColumnImpl<T> column : this.columns) {
            if (column.isShown()) {
                next.add(column);
            }
        }
        this.visible = List.copyOf(next);
        this.autoStale = true;
        this.list.refresh();
        this.invalidateLayout();
        return this;
    }

    /** A column's visibility changed. */
    void shownChanged() {
        this.columnsChanged();
    }

    /** A column's width or constraints changed: relayout. */
    void columnLaidOutChanged() {
        this.invalidateLayout();
    }

    /** A column's cell factory or text changed: the cached body rows re-ask, the auto-width re-measures. */
    void cellsChanged() {
        this.autoStale = true;
        this.list.refresh();
    }

    // The horizontal scroll: every row and the header lay out at the shared scrolled origin.

    @Override
    public ScrollPanel.ScrollPolicy horizontalPolicy() {
        return this.horizontalPolicy;
    }

    @Override
    public TableView<T> setHorizontalPolicy(ScrollPanel.ScrollPolicy policy) {
        this.horizontalPolicy = Objects.requireNonNull(policy, "policy");
        this.invalidateLayout();
        return this;
    }

    @Override
    public float scrollX() {
        return this.scrollX;
    }

    /** Sets the horizontal scroll, clamped to the content overflow once arranged; returns whether it moved. */
    private boolean scrollXTo(float scrollX) {
        // Before the first arrange, maxScrollX is not known yet, so only the lower bound of 0
        // applies. The next arrange clamps again.
        final float max = this.arranged ? this.maxScrollX : Float.MAX_VALUE;
        final float next = Math.max(0f, Math.min(scrollX, max));
        if (next == this.scrollX) {
            return false;
        }
        this.scrollX = next;
        this.invalidateArrangement();
        return true;
    }

    // Resize. A header edge drag and a double-click fit both post a reviewable ColumnWidth request.

    void userResize(TableColumnImpl<?> column, float width) {
        final int at = this.visible.indexOf(column);
        // Hidden columns, columns not yet laid out and non-resizable columns ignore the gesture. A
        // width that clamps to the current one posts no request.
        if (at < 0 || at >= this.columnWidth.length || !column.isResizable()) {
            return;
        }
        final float next = column.clamp(width);
        if (next == this.columnWidth[at]) {
            return;
        }
        this.request(RESIZE_COLUMN, new TableView.ColumnWidth(column, next), this::applyResize);
    }

    private void applyResize(TableView.ColumnWidth resize) {
        if (resize == null || !(resize.column() instanceof TableColumnImpl<?> impl) || !this.columns.contains(impl)) {
            return;
        }
        final TableColumnImpl<T> column = (TableColumnImpl<T>) impl;
        final int at = this.visible.indexOf(column);
        // A hidden column reports 0 as its previous width.
        final float previous = at >= 0 && at < this.columnWidth.length ? this.columnWidth[at] : 0f;
        final float width = column.clamp(resize.width());
        // The column becomes a fixed length, so it stops taking a weighted share or its auto
        // width.
        column.setWidth(GridLength.fixed(width));
        if (at >= 0 && at < this.columnWidth.length) {
            this.columnWidth[at] = width;
        }
        this.report(COLUMN_RESIZED, new TableView.ColumnWidth(column, width),
                new TableView.ColumnWidth(column, previous));
    }

    /** A double-clicked header edge: the widest of the shaped title and the built cells' preferred widths. */
    float fitWidth(int shownIndex) {
        final TableColumnImpl<T> column = this.visible.get(shownIndex);
        final TextMetrics metrics = this.environment().text();
        float widest = this.titleWidth(metrics, column);
        final LayoutPass pass = new LayoutPass(this.ui, metrics);
        for (Component<?> row : this.list.builtRows()) {
            final Component<?> cell = ((Row) row).cell(shownIndex);
            if (cell != null) {
                // Cells are measured with unbounded width at the row height, so the fit covers
                // only the rows currently built.
                widest = Math.max(widest, pass.measure(cell, Float.POSITIVE_INFINITY, this.list.rowHeight()).width());
            }
        }
        return widest;
    }

    // Visibility and order.

    /** Drag reorder. {@code slot} is the visible insertion slot in the arrangement prior to the move; the record's index is the hidden-preserving position within the full column list. */
    void userMove(TableColumnImpl<?> column, int slot) {
        final int from = this.visible.indexOf(column);
        if (!column.isMovable() || from < 0) {
            return;
        }
        final List<TableColumnImpl<T>> rest = new ArrayList<>(this.columns);
        rest.remove(column);
        final List<TableColumnImpl<T>> others = new ArrayList<>(this.visible);
        others.remove(column);
        if (others.isEmpty()) {
            return;
        }
        // Taking the dragged column out shifts every later slot down by one, so a slot right of
        // the column's old place loses one. Example: visible [A, B, C] with A dropped at slot 2
        // (before C) gives place 1, which is C in others.
        final int place = from < slot ? slot - 1 : slot;
        // The target is an index into the full list with the column removed, so hidden columns
        // keep their order around it. A place past the last visible column lands just after that
        // column, not at the end of the full list.
        final int target = place >= others.size() ? rest.indexOf(others.getLast()) + 1
                : rest.indexOf(others.get(place));
        // A drop back onto the column's own place posts no request.
        if (target == this.columns.indexOf(column)) {
            return;
        }
        this.request(MOVE_COLUMN, new TableView.ColumnMove(column, target), this::applyMove);
    }

    private void applyMove(TableView.ColumnMove move) {
        if (move == null || !(move.column() instanceof TableColumnImpl<?> impl)) {
            return;
        }
        // The index is checked against the current size because applyMove removes the column
        // before inserting it. After the removal the list holds one fewer, so size - 1 is the last
        // valid insertion point.
        if (!this.columns.contains(impl) || move.index() < 0 || move.index() >= this.columns.size()) {
            return;
        }
        final TableColumnImpl<T> column = (TableColumnImpl<T>) impl;
        final int previous = this.columns.indexOf(column);
        if (previous == move.index()) {
            return;
        }
        // Remove first, then insert at move.index(). This matches how userMove worked out the
        // target in the list without the column.
        this.columns.remove(previous);
        this.columns.add(move.index(), column);
        this.columnsChanged();
        this.report(COLUMN_MOVED, new TableView.ColumnMove(column, move.index()),
                new TableView.ColumnMove(column, previous));
    }

    /** Opens the header right-click column-visibility menu at the given coordinates: one check entry per column, the last shown column's entry disabled. */
    void openColumnMenu(float x, float y) {
        final Menu menu = this.ui.menu();
        for (TableColumnImpl<T> column : this.columns) {
            // The only shown column's entry is disabled, so the menu can never hide every column.
            final boolean last = column.isShown() && this.visible.size() == 1;
            menu.addItem(this.ui.checkMenuItem(column.title()).setSelected(column.isShown())
                    .setEnabled(!last).setAction(column::setShown));
        }
        menu.openAt(x, y);
    }

    // Sort.

    @Override
    public TableView<T> sortBy(TableColumn<T> column, boolean ascending) {
        if (column != null && (!this.columns.contains(column) || !column.isSortable())) {
            throw new IllegalArgumentException(column + " is not a sortable column of this table");
        }
        this.applyOrder(column == null ? List.<TableView.Sort>of() : List.of(new TableView.Sort(this.impl(column), ascending)));
        return this;
    }

    @Override
    public TableView<T> sortBy(List<TableView.Sort> order) {
        final List<TableView.Sort> next = new ArrayList<>(order.size());
        for (TableView.Sort sort : order) {
            final TableColumn<?> column = Objects.requireNonNull(sort, "sort").column();
            if (column == null || !this.columns.contains(column) || !column.isSortable()) {
                throw new IllegalArgumentException(column + " is not a sortable column of this table");
            }
            // A column named twice is rejected here. The request path in applySortMany drops
            // duplicates silently instead.
            if (this.sortIndex(next, column) >= 0) {
                throw new IllegalArgumentException(column + " is named twice in the sort order");
            }
            next.add(new TableView.Sort((TableColumn<T>) column, sort.ascending()));
        }
        this.applyOrder(next);
        return this;
    }

    @Override
    public List<TableView.Sort> sortOrder() {
        return this.sorts;
    }

    @Override
    public Optional<TableColumn<T>> sortColumn() {
        return this.sorts.isEmpty() ? Optional.empty() : Optional.of((TableColumn<T>) this.sorts.getFirst().column());
    }

    @Override
    public boolean isSortAscending() {
        return this.sorts.isEmpty() || this.sorts.getFirst().ascending();
    }

    private static TableView.Sort first(List<TableView.Sort> order) {
        // An unsorted order reads as Sort(null, true), so the SORTED comparison treats "no sort"
        // as a value of its own.
        return order.isEmpty() ? new TableView.Sort(null, true) : order.getFirst();
    }

    private int sortIndex(List<TableView.Sort> order, TableColumn<?> column) {
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).column() == column) {
                return i;
            }
        }
        return -1;
    }

    private List<TableView.Sort> without(TableColumnImpl<T> column) {
        final List<TableView.Sort> next = new ArrayList<>(this.sorts);
        next.removeIf(sort -> sort.column() == column);
        return next;
    }

    private void applyOrder(List<TableView.Sort> next) {
        final List<TableView.Sort> before = this.sorts;
        this.reorder(List.copyOf(next));
        // SORTED_MANY is reported for any change to the full order. SORTED is reported only when
        // the leading rule changes, so editing a secondary rule fires only the first.
        if (!before.equals(this.sorts)) {
            this.report(SORTED_MANY, this.sorts, before);
        }
        final TableView.Sort was = TableViewImpl.first(before);
        final TableView.Sort now = TableViewImpl.first(this.sorts);
        if (!was.equals(now)) {
            this.report(SORTED, now, was);
        }
    }

    /** A column's comparator changed: drop the rule if it was removed, re-sort if it was sorting. */
    void comparatorChanged(TableColumnImpl<T> column) {
        if (this.sortIndex(this.sorts, column) >= 0) {
            if (column.comparator().isEmpty()) {
                this.applyOrder(this.without(column));
            } else {
                // The rules are unchanged but the comparator differs, so the rows are sorted again
                // without reporting a sort event.
                this.reorder(this.sorts);
            }
        }
        this.invalidateLayout();
    }

    /**
     * The view-to-source permutation for a sort order, cascading from the first rule to the last and stable by
     * original position where every rule ties.
     */
    private int[] orderOf(List<T> items, List<TableView.Sort> order) {
        final Integer[] rows = new Integer[items.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        Comparator<T> chain = null;
        for (TableView.Sort sort : order) {
            // orElseThrow relies on every sort rule naming a column that has a comparator.
            // comparatorChanged drops the rule as soon as the comparator is cleared.
            final Comparator<T> comparator = (Comparator<T>) sort.column().comparator().orElseThrow();
            final Comparator<T> direction = sort.ascending() ? comparator : comparator.reversed();
            chain = chain == null ? direction : chain.thenComparing(direction);
        }
        if (chain != null) {
            final Comparator<T> by = chain;
            // Arrays.sort on objects is a stable sort, so rows tied on every rule keep their
            // source order.
            java.util.Arrays.sort(rows, (a, b) -> by.compare(items.get(a), items.get(b)));
        }
        final int[] indexes = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            indexes[i] = rows[i];
        }
        return indexes;
    }

    private static <T> List<T> inOrder(List<T> items, int[] order, boolean sorted) {
        if (!sorted) {
            // When unsorted, the shown list is the items list itself, not a copy.
            return items;
        }
        final List<T> shown = new ArrayList<>(order.length);
        for (int index : order) {
            shown.add(items.get(index));
        }
        return List.copyOf(shown);
    }

    /** Applies a sort order to the current items, mapping each previous row to its new position. */
    private void reorder(List<TableView.Sort> sorts) {
        final int[] order = this.orderOf(this.items, sorts);
        final List<T> shown = TableViewImpl.inOrder(this.items, order, !sorts.isEmpty());
        final int[] rowOf = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            rowOf[order[i]] = i;
        }
        // Read before the fields are overwritten below; the remap needs the arrangement the list
        // was showing.
        final int[] previous = this.order;
        // State first, so the list's callbacks see the applied arrangement.
        this.sorts = sorts;
        this.order = order;
        this.shown = shown;
        // The remap turns an old view row into its new one: previous[row] is the source index the
        // row showed, and rowOf gives that source's new view row. Example: items [c, a, b]
        // unsorted (previous [0, 1, 2]) sorted ascending give order [1, 2, 0] and rowOf [2, 0, 1],
        // so old row 0 (c) moves to row 2. previous must cover every source index, which holds
        // because setItems and reorder always replace items and order together.
        this.list.replaceItems(shown, row -> rowOf[previous[row]]);
    }

    /** A header title click: a plain click cycles a single {@code Sort}, a shift-click edits the {@code SortMany} order. */
    void titleClicked(int shownIndex, boolean shift) {
        final TableColumnImpl<T> column = this.visible.get(shownIndex);
        if (!column.isSortable()) {
            return;
        }
        if (shift) {
            final List<TableView.Sort> next = new ArrayList<>(this.sorts);
            // A shift-click cycles this column's rule: absent, then ascending, then descending,
            // then removed. The other rules keep their places.
            final int at = this.sortIndex(next, column);
            if (at < 0) {
                next.add(new TableView.Sort(column, true));
            } else if (next.get(at).ascending()) {
                next.set(at, new TableView.Sort(column, false));
            } else {
                next.remove(at);
            }
            this.request(SORT_MANY, List.copyOf(next), this::applySortMany);
        } else {
            final TableView.Sort wanted;
            // A plain click on the sole sorted column cycles ascending, then descending, then
            // unsorted. On any other column it replaces the whole order with a single ascending
            // rule.
            if (this.sorts.size() == 1 && this.sorts.getFirst().column() == column) {
                wanted = this.sorts.getFirst().ascending() ? new TableView.Sort(column, false)
                        : new TableView.Sort(null, true);
            } else {
                wanted = new TableView.Sort(column, true);
            }
            this.request(SORT, wanted, this::applySort);
        }
    }

    private void applySort(TableView.Sort sort) {
        if (sort == null) {
            return;
        }
        final TableColumn<?> column = sort.column();
        if (column == null) {
            // A null column in the request means the table is left unsorted.
            this.sortBy(null, true);
        } else if (this.columns.contains(column) && column.isSortable()) {
            this.sortBy((TableColumn<T>) column, sort.ascending());
        }
    }

    private void applySortMany(List<TableView.Sort> order) {
        if (order == null) {
            return;
        }
        // Invalid or stale rules (a column removed since the click) simply drop out.
        final List<TableView.Sort> next = new ArrayList<>(order.size());
        for (TableView.Sort sort : order) {
            if (sort == null || sort.column() == null || !this.columns.contains(sort.column())
                    || !sort.column().isSortable() || this.sortIndex(next, sort.column()) >= 0) {
                continue;
            }
            next.add(sort);
        }
        this.applyOrder(next);
    }

    boolean isSortable(int shownIndex) {
        return this.visible.get(shownIndex).isSortable();
    }

    /** The sort direction of a shown column: {@code true} ascending, {@code false} descending, {@code null} unsorted. */
    private Boolean sortDirection(int shownIndex) {
        final int at = this.sortIndex(this.sorts, this.visible.get(shownIndex));
        return at < 0 ? null : Boolean.valueOf(this.sorts.get(at).ascending());
    }

    // The edit-start hook: an x edits the editable column under it, no x (NaN) the leading editable column.

    @Override
    boolean startEdit(int row, float x, int codePoint, Modifiers modifiers) {
        int at = -1;
        if (Float.isNaN(x)) {
            // The no-column path: the leading editable column.
            for (int i = 0; i < this.visible.size() && at < 0; i++) {
                // The loop condition stops at the first column with an editor.
                at = this.visible.get(i).cellEditor() != null ? i : -1;
            }
        } else {
            for (int i = 0; i < this.headerCells.length && i < this.visible.size(); i++) {
                if (x >= this.headerCells[i].x() && x < this.headerCells[i].right()) {
                    // Header cells do not overlap, so at most one column matches. The x is
                    // compared against the scrolled header geometry.
                    at = this.visible.get(i).cellEditor() != null ? i : -1;
                }
            }
        }
        if (at < 0) {
            return false;
        }
        final int column = at;
        final CellEditor<T> editor = this.visible.get(column).cellEditor();
        // The row indexes the shown (sorted) list, not the source items.
        final T item = this.shown.get(row);
        this.request(EDIT_CELL, item, value -> {
            // The row may no longer be built between request and commit.
            final Component<?> rowComponent = this.list.rowFor(row);
            if (!(rowComponent instanceof Row<?> built) || column >= built.cells.size()) {
                return;
            }
            built.edit(column, this.session.begin(editor, item, edited -> this.report(CELL_EDITED, edited, item),
                    () -> this.list.dropRow(row), this::requestFocus));
            // The row is pinned so the virtualized body keeps the editor built while it is live.
            this.list.pin(row);
            this.session.focus(codePoint, modifiers);
        });
        return true;
    }

    // The body surface. Rows are built from the column cell factories; selection, navigation and key moves are the body's.

    @Override
    Component<?> row(T item) {
        return new Row<>(this.ui, this, item);
    }

    @Override
    public List<T> items() {
        return this.items;
    }

    @Override
    public List<T> shownItems() {
        return this.shown;
    }

    @Override
    public TableView<T> setItems(List<? extends T> items) {
        final List<T> next = Items.copyOf(items);
        // Key moves are computed from the new shown list before the fields change, and then handed
        // to the body together with it.
        final int[] order = this.orderOf(next, this.sorts);
        final List<T> sorted = TableViewImpl.inOrder(next, order, !this.sorts.isEmpty());
        final IntUnaryOperator moves = this.list.keyMoves(sorted);
        this.items = next;
        this.order = order;
        this.shown = sorted;
        this.autoStale = true;
        this.list.replaceItems(sorted, moves);
        return this;
    }

    @Override
    public TableView<T> refresh() {
        this.autoStale = true;
        this.list.refresh();
        return this;
    }

    @Override
    public TableView<T> refresh(T item) {
        this.list.refresh(item);
        return this;
    }

    @Override
    public TableView<T> setKeyFunction(Function<? super T, ?> keyFunction) {
        this.list.setKeyFunction(keyFunction);
        return this;
    }

    @Override
    public Optional<T> selected() {
        return this.list.selected();
    }

    // Typeahead. The default name is the first non-null cellText among the columns, so a table whose leading column
    // shows an icon still matches on its text; setTypeAhead overrides it.

    @Override
    public TableView<T> setTypeAhead(Function<? super T, ?> name) {
        this.typeAheadName = name;
        // A null name passes null to the body, which turns typeahead off rather than restoring the
        // default below.
        this.list.setTypeAhead(name == null ? null : this::typeAheadName);
        return this;
    }

    private Object typeAheadName(T item) {
        if (this.typeAheadName != null) {
            return this.typeAheadName.apply(item);
        }
        // All columns are searched, hidden ones included, in column order.
        for (TableColumnImpl<T> column : this.columns) {
            final Function<? super T, ?> text = column.cellText();
            if (text != null) {
                return text.apply(item);
            }
        }
        // With no text column, the item itself is the name.
        return item;
    }

    @Override
    public TableView<T> selectItem(T item) {
        this.list.selectItem(item);
        return this;
    }

    @Override
    public List<T> selectedItems() {
        return this.list.selectedItems();
    }

    @Override
    public TableView<T> selectItems(Collection<? extends T> items) {
        this.list.selectItems(items);
        return this;
    }

    // Theme lifecycle.

    @Override
    protected Set<String> requiredStyleKeys() {
        return TableViewImpl.REQUIRED;
    }

    @Override
    protected void onApplyTheme(Theme theme) {
        this.headerPaint = theme.paintOr("table.header", Paint.NONE);
        this.headerHovered = theme.paintOr("table.header.hovered", this.headerPaint);
        this.grid = theme.paintOr("table.grid", Paint.NONE);
        this.headerText = theme.textStyleOr("table.header.text", TextStyle.DEFAULT);
        this.headerPadding = theme.insetsOr("table.header.padding", DEFAULT_HEADER_PADDING);
        // A negative theme height is clamped to zero.
        this.headerHeight = Math.max(0f, theme.metricOr("table.header.height", 20f));
        this.thumb = theme.paintOr("scroll.thumb", Paint.NONE);
        this.thumbHovered = theme.paintOr("scroll.thumb.hovered", this.thumb);
        this.track = theme.paintOr("scroll.track", Paint.NONE);
    }

    // The geometry: column widths and the arrangement. Sortable columns reserve their arrow room in both the title
    // width and the title's ellipsizing, so a column just wide enough for its title never truncates it behind an arrow.

    /** The minimum content width of a column's title: the shaped title plus the padding and arrow room. */
    private float titleWidth(TextMetrics metrics, TableColumnImpl<T> column) {
        return TextLine.of(column.title(), this.headerText, metrics).width() + this.headerPadding.horizontal()
                + (column.isSortable() ? TableViewImpl.ARROW_ROOM : 0f);
    }

    /** A column's base width: Fixed clamped, Weighted its minimum, Auto the wider of its title and its measured cells, clamped. */
    private float baseWidth(TextMetrics metrics, TableColumnImpl<T> column) {
        final GridLength length = column.width();
        if (length instanceof GridLength.Fixed fixed) {
            return column.clamp(fixed.size());
        }
        if (length instanceof GridLength.Weighted) {
            return column.minWidth();
        }
        return column.clamp(Math.max(this.titleWidth(metrics, column), this.autoCells.getOrDefault(column, 0f)));
    }

    @Override
    protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
        // The natural measure: the column base widths and the body's preferred size. The auto-cell maxima need
        // built rows and are measured at arrange.
        float columns = 0f;
        for (TableColumnImpl<T> column : this.visible) {
            columns += this.baseWidth(context.text(), column);
        }
        final Size head = context.measure(this.header, availableWidth, this.headerHeight);
        // An unbounded height passes through unbounded so the body reports its natural height.
        final float bodyHeight = Float.isInfinite(availableHeight) ? availableHeight
                : Math.max(0f, availableHeight - head.height());
        final Size body = context.measure(this.list, availableWidth, bodyHeight);
        // Only ALWAYS reserves the gutter at measure; AUTO decides at arrange.
        final float bar = this.horizontalPolicy == ScrollPanel.ScrollPolicy.ALWAYS
                ? TableViewImpl.GUTTER : 0f;
        return new Size(Math.max(columns, body.width()), head.height() + body.height() + bar);
    }

    @Override
    protected void arrange(ArrangeContext context, Rect bounds) {
        final float headHeight = this.headerHeight;
        final TextMetrics metrics = context.text();
        final Rect full = new Rect(bounds.x(), bounds.y() + headHeight, bounds.width(),
                Math.max(0f, bounds.height() - headHeight));
        float natural = 0f;
        for (TableColumnImpl<T> column : this.visible) {
            natural += this.baseWidth(metrics, column);
        }
        this.hbarShown = switch (this.horizontalPolicy) {
            case NEVER -> false;
            case ALWAYS -> true;
            // AUTO compares the columns' natural widths with the row width before the gutter is
            // taken off.
            case AUTO -> natural > this.list.rowWidthFor(full);
        };
        final Rect body = this.hbarShown
                ? new Rect(full.x(), full.y(), full.width(), Math.max(0f, full.height() - GUTTER)) : full;
        this.bodyWidth = this.list.rowWidthFor(body);
        final float total = this.layoutColumns(metrics, this.bodyWidth);
        // Under NEVER, columns wider than the body are clipped and cannot be scrolled.
        this.maxScrollX = this.horizontalPolicy == ScrollPanel.ScrollPolicy.NEVER
                ? 0f : Math.max(0f, total - this.bodyWidth);
        this.scrollX = Math.max(0f, Math.min(this.scrollX, this.maxScrollX));
        this.arranged = true;
        this.rowsX = body.x() + nodeOf(this.list).border().widths().left();
        // The header is laid out at the rounded origin. Row.arrange rounds scrollX the same way,
        // so the header and the cells line up to the pixel.
        final float offset = Math.round(this.scrollX);
        // The header cells and their interior rules, cached here so the hover-driven title pass is a single array walk;
        // the header, like every row, lays out at the shared scrolled origin.
        final int count = this.visible.size();
        this.headerCells = new Rect[count];
        this.gridLines = new Rect[Math.max(0, count - 1)];
        for (int i = 0; i < count; i++) {
            final float x = this.rowsX + this.columnX[i] - offset;
            this.headerCells[i] = new Rect(x, bounds.y(), this.columnWidth[i], headHeight);
            if (i > 0) {
                // Each interior rule is a 1 Dp line just left of a column's left edge, running
                // from the header's top through the body. The first column gets none, so count
                // columns give count - 1 rules.
                this.gridLines[i - 1] = new Rect(x - 1f, bounds.y(), 1f, headHeight + body.height());
            }
        }
        context.arrange(this.header, new Rect(bounds.x(), bounds.y(), bounds.width(), headHeight));
        context.arrange(this.list, body);
        // The built rows re-arrange whenever the column geometry or the whole-pixel origin changed.
        if (!Arrays.equals(this.rowsColumnX, this.columnX)
                || !Arrays.equals(this.rowsColumnWidth, this.columnWidth) || this.rowsScrollX != offset) {
            this.rowsColumnX = this.columnX.clone();
            this.rowsColumnWidth = this.columnWidth.clone();
            this.rowsScrollX = offset;
            for (Component<?> row : this.list.builtRows()) {
                ((Row) row).relayout();
            }
        }
        // This runs after the rows are arranged, so the cells it measures are the ones currently
        // built.
        this.measureAutoCells(context);
        // The track is GUTTER - 2 = 6 Dp high, flush with the bottom edge, and as wide as the row
        // area. The content length is never less than the viewport.
        this.hbar.update(new Rect(this.rowsX, bounds.bottom() - (GUTTER - 2f), this.bodyWidth, GUTTER - 2f),
                this.bodyWidth, Math.max(total, this.bodyWidth));
        this.hThumbRect = this.hbar.thumb(this.scrollX, this.maxScrollX);
    }

    /** Measures the auto columns' cells off the built rows into the auto map, relaying when a maximum changed. */
    private void measureAutoCells(ArrangeContext context) {
        // This runs only when the widths are stale and either there are no items or some rows are
        // built. With items but no built rows yet, it waits rather than recording zero widths for
        // every auto column.
        if (!this.autoStale || !(this.items.isEmpty() || !this.list.builtRows().isEmpty())) {
            return;
        }
        // The flag is cleared before the relayout below, so the next arrange does not measure
        // again and loop.
        this.autoStale = false;
        boolean changed = false;
        for (int i = 0; i < this.visible.size(); i++) {
            final TableColumnImpl<T> column = this.visible.get(i);
            if (column.width() instanceof GridLength.Auto) {
                float widest = 0f;
                for (Component<?> row : this.list.builtRows()) {
                    final Component<?> cell = ((Row) row).cell(i);
                    if (cell != null) {
                        widest = Math.max(widest,
                                context.measure(cell, Float.POSITIVE_INFINITY, this.list.rowHeight()).width());
                    }
                }
                final Float before = this.autoCells.put(column, widest);
                // A first measurement always counts as a change, so an auto column's width takes
                // effect on the following layout.
                changed |= before == null || before.floatValue() != widest;
            }
        }
        if (changed) {
            this.invalidateLayout();
        }
    }

    /**
     * The column arithmetic: fixed and auto columns take their base widths, the weighted columns share the remainder
     * in proportion to their weights, clamped. Returns the total the scrolling overflow is judged against.
     */
    private float layoutColumns(TextMetrics metrics, float width) {
        final int count = this.visible.size();
        // The arrays are reallocated only when the visible count changes; otherwise they are
        // overwritten in place. The row-geometry comparison in arrange relies on its own clones.
        if (this.columnX.length != count) {
            this.columnX = new float[count];
            this.columnWidth = new float[count];
            this.titles = new TextLine[count];
        }
        float used = 0f;
        float weights = 0f;
        for (int i = 0; i < count; i++) {
            final TableColumnImpl<T> column = this.visible.get(i);
            if (column.width() instanceof GridLength.Weighted weighted) {
                weights += weighted.weight();
                this.columnWidth[i] = 0f;
            } else {
                this.columnWidth[i] = this.baseWidth(metrics, column);
                used += this.columnWidth[i];
            }
        }
        // When fixed and auto columns already fill the width, weighted columns share nothing and
        // fall back to their clamp minimum.
        final float left = Math.max(0f, width - used);
        float x = 0f;
        for (int i = 0; i < count; i++) {
            final TableColumnImpl<T> column = this.visible.get(i);
            if (column.width() instanceof GridLength.Weighted weighted && weights > 0f) {
                // The leftover is shared in proportion to the weights. Example: width 500 with 200
                // used and weights 1 and 3 gives 75 and 225 before clamping.
                this.columnWidth[i] = column.clamp(left * weighted.weight() / weights);
            }
            this.columnX[i] = x;
            x += this.columnWidth[i];
            // The title ellipsizes to the room left of the padding and the sort arrow reserve.
            final float room = this.columnWidth[i] - this.headerPadding.horizontal()
                    - (column.isSortable() ? TableViewImpl.ARROW_ROOM : 0f);
            this.titles[i] = TextLine.of(column.title(), this.headerText, metrics).ellipsize(room, this.headerText, metrics);
        }
        return x;
    }

    @Override
    protected void paintOverChildren(Painter painter, Rect bounds) {
        if (this.grid != Paint.NONE) {
            for (Rect line : this.gridLines) {
                this.grid.paint(painter, line);
            }
        }
        if (this.hbarShown) {
            this.track.paint(painter, this.hbar.track());
            (this.hThumbDrag.isDragging() ? this.thumbHovered : this.thumb).paint(painter, this.hThumbRect);
        }
    }

    // The horizontal scroll input: the thumb drag and the horizontal wheel.

    @Override
    protected void onPointerPress(PointerButtonEvent event) {
        this.hThumbDrag.release();
        if (event.button() == MouseButton.LEFT && this.hbarShown) {
            // A track click pages by one viewport less one wheel step, and never by less than one
            // step. Example: a 300 Dp body pages 290 Dp.
            final float page = Math.max(TableViewImpl.SCROLL_RATE, this.bodyWidth - TableViewImpl.SCROLL_RATE);
            final float next = this.hThumbDrag.press(event.x(), event.y(), this.scrollX, this.maxScrollX, page);
            // NaN means the press missed the bar, so the event passes on.
            if (!Float.isNaN(next)) {
                this.scrollXTo(next);
                event.consume();
            }
        }
    }

    @Override
    protected void onDragStart(DragEvent event) {
        this.onDrag(event);
    }

    @Override
    protected void onDrag(DragEvent event) {
        if (this.hThumbDrag.isDragging()) {
            this.scrollXTo(this.hThumbDrag.drag(event.x(), event.y(), this.maxScrollX));
            event.consume();
        }
    }

    @Override
    protected void onDragEnd(DragEvent event) {
        this.hThumbDrag.release();
    }

    @Override
    protected void onPointerRelease(PointerButtonEvent event) {
        if (event.button() == MouseButton.LEFT) {
            this.hThumbDrag.release();
        }
    }

    @Override
    protected void onScroll(ScrollEvent event) {
        // Each wheel tick moves 10 Dp. The event is consumed only when the scroll actually moved,
        // so at an end the wheel reaches outer scrollers.
        if (this.maxScrollX > 0f && event.scrollX() != 0f
                && this.scrollXTo(this.scrollX - event.scrollX() * TableViewImpl.SCROLL_RATE)) {
            event.consume();
        }
    }

    /**
     * The pinned header strip: the title fill, the ellipsized titles with the hover fill and the sort arrow, and the
     * gestures — a left-click sorts, a right-click opens the column menu, a left-press on a column edge holds the
     * resize drag with double-click the fit, and a drag on a movable title reorders. A column edge shows the resize
     * cursor, a sortable title the hand.
     */
    private static final class Header extends BuiltInComponent<Header> implements HasCursor<Header> {
        private final TableViewImpl<?> table;
        /** The clip-scope body, bound once so painting allocates no closure. */
        private final Runnable drawTitles = this::drawTitles;
        private float pointerX;
        private float lineHeight;
        // The paint-scope carriers the bound drawTitles reads, set and cleared in paint.
        private Painter painter;
        private Rect paintBounds;
        /** The sort arrows, cached per column and rebuilt only when the cell or the direction changed. */
        private Rect[][] arrows;
        /** The cells the cached arrows were built for. */
        private Rect[] arrowCells;
        private boolean[] arrowUp;
        /** The shown index of the live press (a title or edge hold), {@code -1} idle. */
        private int pressed;
        /** Whether the press on a column edge holds the resize drag. */
        private boolean resizing;
        /** Whether a press on a movable title holds the reorder drag, the insertion slot tracking the pointer live. */
        private boolean moving;
        private float pressX;
        private float pressWidth;
        /** The live reorder insertion slot: the shown index the drop would land before, or the column count for the right end. */
        private int slot;
        private Rect slotMark;

        Header(ComponentFactoryImpl ui, TableViewImpl<?> table) {
            super(ui);
            this.table = table;
            this.arrows = new Rect[0][];
            this.arrowCells = new Rect[0];
            this.arrowUp = new boolean[0];
            this.pressed = -1;
            this.slot = -1;
            this.setAnchor(Anchor.FILL);
        }

        @Override
        protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
            this.lineHeight = context.text().lineHeight(this.table.headerText);
            return new Size(0f, this.table.headerHeight);
        }

        /** The up or down sort arrow for a column, placed at the cell's right edge inside the padding. */
        private Rect[] arrow(int index, Rect cell, Insets padding, boolean up) {
            if (this.arrows.length != this.table.headerCells.length) {
                final int count = this.table.headerCells.length;
                this.arrows = new Rect[count][];
                this.arrowCells = new Rect[count];
                this.arrowUp = new boolean[count];
            }
            // The cached cell is compared by identity. arrange builds new header Rects each time,
            // so any arrange rebuilds the arrows.
            if (this.arrows[index] == null || this.arrowCells[index] != cell || this.arrowUp[index] != up) {
                final float side = 7f;
                final float arrowX = cell.right() - padding.right() - side;
                // The arrow is 7 Dp wide and about 4 Dp tall (7 * 4/7), centred vertically in the
                // cell.
                final float arrowY = cell.y() + (cell.height() - side * 4f / 7f) * 0.5f;
                this.arrows[index] = up ? Shapes.up(arrowX, arrowY) : Shapes.down(arrowX, arrowY);
                this.arrowCells[index] = cell;
                this.arrowUp[index] = up;
            }
            return this.arrows[index];
        }

        /** The shown index of the header cell holding the x, or -1. */
        private int columnAt(float x) {
            final Rect[] cells = this.table.headerCells;
            // The scan runs from the right and stops at the first cell starting at or left of x.
            // Because cells are contiguous, an x past the last cell's right edge gives -1.
            for (int i = cells.length - 1; i >= 0; i--) {
                if (x >= cells[i].x()) {
                    return x < cells[i].right() ? i : -1;
                }
            }
            return -1;
        }

        /** The shown index whose resizable right edge lies within {@link TableViewImpl#EDGE} of the x; -1 otherwise. */
        private int edgeAt(float x) {
            final Rect[] cells = this.table.headerCells;
            for (int i = cells.length - 1; i >= 0; i--) {
                // Scanning from the right means that where two edges fall within 3 Dp of the
                // pointer, the rightmost column is the one resized.
                if (Math.abs(x - cells[i].right()) <= TableViewImpl.EDGE
                        && this.table.visible.get(i).isResizable()) {
                    return i;
                }
            }
            return -1;
        }

        /** The insertion slot an x drops at: the shown index whose left half holds it, the column count past the last cell's midpoint. */
        private int slotAt(float x) {
            final Rect[] cells = this.table.headerCells;
            for (int i = 0; i < cells.length; i++) {
                // Each cell's midpoint splits it. Example: cells at 0-100 and 100-200 give slot 0
                // below 50, slot 1 from 50 to 150, and slot 2 past 150.
                if (x < cells[i].x() + cells[i].width() * 0.5f) {
                    return i;
                }
            }
            return cells.length;
        }

        @Override
        protected void paint(Painter painter, Rect bounds) {
            this.table.headerPaint.paint(painter, bounds);
            // The titles draw clipped to the header's bounds.
            this.painter = painter;
            this.paintBounds = bounds;
            try {
                // The bound runnable reads painter and bounds from fields, which the finally block
                // always clears, even if painting throws.
                painter.clipped(bounds, this.drawTitles);
            } finally {
                this.painter = null;
                this.paintBounds = null;
            }
        }

        /** The title pass run under the clip: the hover fill, the truncated titles, the sort arrows, and any live reorder mark. */
        private void drawTitles() {
            final Painter painter = this.painter;
            final Rect bounds = this.paintBounds;
            // The hover fill paints only while no press is held.
            final int hovered = this.isHovered() && this.pressed < 0
                    ? this.columnAt(this.pointerX) : -1;
            final Insets padding = this.table.headerPadding;
            final float textY = bounds.y() + padding.top()
                    + (bounds.height() - padding.vertical() - this.lineHeight) * 0.5f;
            final int count = Math.min(this.table.titles.length, this.table.headerCells.length);
            for (int i = 0; i < count; i++) {
                final Rect cell = this.table.headerCells[i];
                if (i == hovered && this.table.isSortable(i)) {
                    this.table.headerHovered.paint(painter, cell);
                }
                this.table.titles[i].draw(painter, cell.x() + padding.left(), textY);
                final Boolean direction = this.table.sortDirection(i);
                if (direction != null) {
                    Shapes.fill(painter, this.table.headerText.color(), this.arrow(i, cell, padding, direction));
                }
            }
            if (this.moving && this.slotMark != null) {
                painter.fill(this.slotMark, this.table.headerText.color());
            }
        }

        @Override
        protected void onPointerMove(PointerEvent event) {
            // Motion only updates the hover x and the cursor; it never relays the table.
            this.pointerX = event.x();
            if (this.edgeAt(event.x()) >= 0) {
                this.setCursor(CursorKind.RESIZE_HORIZONTAL);
            } else {
                final int column = this.columnAt(event.x());
                this.setCursor(column >= 0 && this.table.isSortable(column) ? CursorKind.HAND : null);
            }
        }

        @Override
        protected void onPointerPress(PointerButtonEvent event) {
            // Every press clears any leftover gesture state first, so a right press cannot keep a
            // stale resize or move.
            this.pressed = -1;
            this.resizing = false;
            this.moving = false;
            if (event.button() != MouseButton.LEFT) {
                return;
            }
            final int edge = this.edgeAt(event.x());
            if (edge >= 0) {
                this.pressed = edge;
                this.resizing = true;
                this.pressX = event.x();
                this.pressWidth = this.table.columnWidth[edge];
                // The double-click fit posts its request at once, and the press still holds the
                // edge for a following drag.
                if (event.clicks() == 2) {
                    this.resize(edge, this.table.fitWidth(edge));
                }
                event.consume();
            } else {
                // The pressed title, the candidate for a reorder drag.
                this.pressed = this.columnAt(event.x());
            }
        }

        /** Requests a resize of a shown column. */
        private void resize(int index, float width) {
            this.table.userResize(this.table.visible.get(index), width);
        }

        @Override
        protected void onDragStart(DragEvent event) {
            // A reorder starts only from a title press on a movable column, never from an edge
            // press.
            if (this.pressed >= 0 && !this.resizing && this.pressed < this.table.visible.size()
                    && this.table.visible.get(this.pressed).isMovable()) {
                this.moving = true;
            }
            this.onDrag(event);
        }

        @Override
        protected void onDrag(DragEvent event) {
            if (this.pressed < 0 || this.pressed >= this.table.visible.size()) {
                return;
            }
            if (this.resizing) {
                // The drag width is taken from the width at press time plus the pointer's travel,
                // so a rejected request does not accumulate error.
                this.resize(this.pressed, this.pressWidth + event.x() - this.pressX);
                event.consume();
            } else if (this.moving) {
                // The live reorder mark at the insertion slot.
                this.slot = this.slotAt(event.x());
                final Rect[] cells = this.table.headerCells;
                // Slot count marks the right end of the last cell. This assumes a drag only starts
                // when at least one header cell exists.
                final float x = this.slot < cells.length ? cells[this.slot].x()
                        : cells[cells.length - 1].right();
                this.slotMark = new Rect(x - 1f, this.bounds().y(), 2f, this.bounds().height());
                event.consume();
            }
        }

        @Override
        protected void onDragEnd(DragEvent event) {
            // A drop posts a move request only for a live reorder with a slot tracked. Every end
            // clears the gesture.
            if (this.moving && this.pressed >= 0 && this.pressed < this.table.visible.size() && this.slot >= 0) {
                this.table.userMove(this.table.visible.get(this.pressed), this.slot);
            }
            this.pressed = -1;
            this.resizing = false;
            this.moving = false;
            this.slot = -1;
            this.slotMark = null;
        }

        @Override
        protected void onClick(PointerButtonEvent event) {
            if (event.button() == MouseButton.RIGHT) {
                this.table.openColumnMenu(event.x(), event.y());
                event.consume();
                return;
            }
            // A click ending an edge press does not sort the column.
            final boolean resized = this.resizing;
            this.resizing = false;
            this.pressed = -1;
            if (event.button() != MouseButton.LEFT || resized) {
                return;
            }
            final int column = this.columnAt(event.x());
            if (column >= 0) {
                // A non-sortable title is a no-op, the click still consumed.
                this.table.titleClicked(column, event.modifiers().shift());
                event.consume();
            }
        }
    }

    /**
     * A body row: one cell per visible column at the shared scrolled origin, each built by its column's
     * {@code cellFactory(item)}. A re-arrangement lays the cells into the cached column geometry without dropping them.
     */
    private static final class Row<T> extends BuiltInComposite<Row<T>> {
        private final TableViewImpl<T> table;
        /** Stable slots: the built cell of each factory, or the live editor cell of the column in edit mode. */
        private final List<Component<?>> cells;

        Row(ComponentFactoryImpl ui, TableViewImpl<T> table, T item) {
            super(ui);
            this.table = table;
            this.cells = new ArrayList<>();
            for (TableColumnImpl<T> column : table.visible) {
                final Component<?> cell = column.cellFactory().apply(item);
                this.cells.add(cell);
                this.addContent(cell);
            }
            this.setAnchor(Anchor.FILL);
        }

        Component<?> cell(int shownIndex) {
            return shownIndex < this.cells.size() ? this.cells.get(shownIndex) : null;
        }

        /** The edit-mode swap: the committed cell and the editor trade places at one slot, the committed cell removed. */
        void edit(int shownIndex, Component<?> editor) {
            // The committed cell leaves the tree, and the editor takes its slot index, so cell(i)
            // returns the editor while editing.
            this.removeChild(this.cells.get(shownIndex));
            this.cells.set(shownIndex, editor);
            this.addContent(editor);
            this.invalidateLayout();
        }

        /** The column geometry or the scroll origin changed: re-arrange the cells. */
        void relayout() {
            this.invalidateArrangement();
        }

        @Override
        protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
            float width = 0f;
            for (int i = 0; i < this.cells.size(); i++) {
                // Before any layout there is no column width, so the whole available width is
                // offered instead.
                final float columnWidth = i < this.table.columnWidth.length ? this.table.columnWidth[i] : availableWidth;
                width += context.measure(this.cells.get(i), columnWidth, availableHeight).width();
            }
            return new Size(width, availableHeight);
        }

        @Override
        protected void arrange(ArrangeContext context, Rect bounds) {
            // The shared origin, rounded to whole pixels so the cells stay crisp while scrolling.
            final float offset = Math.round(this.table.scrollX);
            for (int i = 0; i < this.cells.size(); i++) {
                if (i >= this.table.columnX.length) {
                    // Cells beyond the laid-out geometry, built before a column change, are
                    // arranged at zero width at the right edge so they stay parented but
                    // invisible.
                    context.arrange(this.cells.get(i), new Rect(bounds.right(), bounds.y(), 0f, bounds.height()));
                    continue;
                }
                final Component<?> cell = this.cells.get(i);
                context.measure(cell, this.table.columnWidth[i], bounds.height());
                context.arrange(cell, new Rect(bounds.x() + this.table.columnX[i] - offset, bounds.y(),
                        this.table.columnWidth[i], bounds.height()));
            }
        }
    }
}
