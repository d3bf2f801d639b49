package org.renvebex.strata.core.control.collection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.attribute.item.CellBinder;
import org.renvebex.strata.api.control.attribute.item.CellEditor;
import org.renvebex.strata.api.control.attribute.item.SelectionMode;
import org.renvebex.strata.api.control.collection.GridView;
import org.renvebex.strata.api.event.input.CharEvent;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.FocusEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.ScrollEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.layout.Flow;
import org.renvebex.strata.core.layout.ScrollTrack;
import org.renvebex.strata.core.layout.ThumbDrag;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.Root;

/** A {@link GridView} that lays out a scrolling window of pooled {@link Slot}s in columns. */
public final class GridViewImpl<T> extends BuiltInComposite<GridView<T>> implements GridView<T> {

  public static final Insets DEFAULT_CELL_PADDING = Insets.of(1.0f);

  private static final Set<String> REQUIRED = Set.of("grid.cell");
  private static final float GUTTER = 8.0f;

  private final ComponentFactoryImpl ui;

  private final List<Slot<T>> active = new ArrayList<>();
  /** The slot bound to each anchor index, or {@code null} where none is built. */
  private Slot<T>[] slotAt = (Slot<T>[]) new Slot<?>[0];
  private final ArrayDeque<Slot<T>> pool = new ArrayDeque<>();

  private final List<T> items = new ArrayList<>();
  private List<T> shown;
  private Function<? super T, ? extends Component<?>> cellFactory;
  private CellBinder<? super T, Component<?>> binder;
  private Function<? super T, ?> keyFunction;
  private boolean activateOnClick;
  private Function<? super T, Tooltip> tooltips;

  private int columns;
  private float cellSize;
  private float spacing;
  private boolean cellSizeSet;
  private boolean spacingSet;

  private boolean selectable;
  /** Set when every slot must be refilled on the next arrange. */
  private boolean slotsStale;
  private Function<? super T, Span> spans;

  private boolean coverageStale;
  private int[] owner = NO_INTS;
  private int[] spanColumns = NO_INTS;
  private int[] spanRows = NO_INTS;
  private int rows;
  private int[] stamp = NO_INTS;
  private int epoch;
  private static final int[] NO_INTS = new int[0];

  private CellEditor<T> cellEditor;
  private final CellEditSession session;
  private int pinned = -1;

  private int selectedIndex;
  private final TreeSet<Integer> chosen = new TreeSet<>();
  private final BitSet chosenBits = new BitSet();
  private SelectionMode mode;
  private int anchor;
  private int cursor;

  private final ScrollTrack bar;
  private final ThumbDrag thumbDrag;

  private float scrollY;
  private float maxScrollY;
  private boolean arranged;
  private boolean barShown;

  private Rect viewport = Rect.ZERO;
  private Rect thumbRect = Rect.ZERO;

  private int reveal = -1;

  private Paint cellPaint = Paint.NONE;
  private Insets cellPadding = DEFAULT_CELL_PADDING;
  private Insets padding = Insets.NONE;
  private Paint hoveredPaint;
  private Paint selectedPaint;
  private Paint focusPaint = Paint.NONE;
  private Paint hoveredBackPaint = Paint.NONE;
  private Insets highlightInsets = Insets.NONE;
  private Paint thumb = Paint.NONE;
  private Paint thumbHovered = Paint.NONE;
  private Paint track = Paint.NONE;

  public GridViewImpl(final ComponentFactoryImpl ui, final Function<? super T, ? extends Component<?>> cellFactory) {
    super(ui);
    this.ui = ui;
    this.coverageStale = true;
    this.cellFactory = Objects.requireNonNull(cellFactory, "cellFactory");
    this.keyFunction = Function.identity();
    this.columns = 9;
    this.cellSize = 18.0f;
    this.selectedIndex = -1;
    this.mode = SelectionMode.SINGLE;
    this.anchor = -1;
    this.cursor = -1;
    this.session = new CellEditSession(ui);
    this.pinned = -1;
    this.bar = new ScrollTrack(true);
    this.thumbDrag = new ThumbDrag(this.bar, true);
    this.viewport = Rect.ZERO;
    this.thumbRect = Rect.ZERO;
    this.reveal = -1;
    this.cellPaint = Paint.NONE;
    this.hoveredPaint = Paint.NONE;
    this.selectedPaint = Paint.NONE;
  }

  public List<T> items() {
    if (this.shown == null) {
      this.shown = Collections.unmodifiableList(new ArrayList<>(this.items));
    }
    return this.shown;
  }

  @Override
  public GridView<T> setItems(final List<? extends T> items) {
    // The copy is taken before any state changes, so a failing copy leaves the grid untouched.
    final var next = new ArrayList<T>(items);
    this.session.cancel();
    this.items.clear();
    this.items.addAll(next);
    // The cached read-only view is dropped so items() builds a fresh copy on its next call.
    this.shown = null;
    this.coverageStale = true;
    rebuild();
    final var count = this.items.size();
    if (this.cursor >= count) {
      this.cursor = count - 1;
    }
    if (this.anchor >= count) {
      this.anchor = -1;
    }
    // The selection is trimmed only when an index falls past the new count; focus keeps
    // selectedIndex if still valid, else the greatest kept index.
    if (!this.chosen.isEmpty() && this.chosen.last() >= count || this.selectedIndex >= count) {
      final var kept = new TreeSet<>(this.chosen.headSet(count));
      setSelection(kept, this.selectedIndex < count ? this.selectedIndex : currentFor(kept, -1));
    }
    // After a resize the cursor, anchor and selection are moved onto anchors, since the new items
    // may span differently.
    anchorSelection();
    return this;
  }

  public T item(final int index) {
    return this.items.get(index);
  }

  public GridView<T> setItem(final int index, final T item) {
    Objects.checkIndex(index, this.items.size());
    if (index == this.pinned) {
      this.session.cancel();
    }
    this.items.set(index, item);
    this.shown = null;
    // slotAt may be shorter than the item count until coverage() grows it, hence the length check.
    final var slot = this.slotAt.length > index ? this.slotAt[index] : null;
    if (slot != null) {
      slot.fill(item);
    }
    spansChanged();
    return this;
  }

  @Override
  public GridView<T> refresh() {
    this.coverageStale = true;
    rebuild();
    anchorSelection();
    return this;
  }

  @Override
  public GridView<T> refresh(final T item) {
    if (item == null) {
      return this;
    }
    final var key = this.keyFunction.apply(item);
    for (var i = 0; i < this.active.size(); i++) {
      final var slot = this.active.get(i);
      final var held = slot.index < this.items.size() ? this.items.get(slot.index) : null;
      // Items are matched by key, so an equal but distinct instance refreshes every slot whose
      // held item shares that key.
      if (held != null && java.util.Objects.equals(key, this.keyFunction.apply(held))) {
        slot.fill(held);
      }
    }
    spansChanged();
    return this;
  }

  private void spansChanged() {
    if (this.spans != null) {
      this.coverageStale = true;
      invalidateLayout();
      anchorSelection();
    }
  }

  @Override
  public GridView<T> setKeyFunction(final Function<? super T, ?> keyFunction) {
    this.keyFunction = Objects.requireNonNull(keyFunction, "keyFunction");
    return this;
  }

  @Override
  public GridView<T> setCellFactory(final Function<? super T, ? extends Component<?>> cellFactory) {
    this.cellFactory = Objects.requireNonNull(cellFactory, "cellFactory");
    rebuild();
    return this;
  }

  @SuppressWarnings("unchecked")
  public <C extends Component<?>> GridView<T> setCellBinder(final CellBinder<? super T, C> binder) {
    this.binder = (CellBinder<? super T, Component<?>>) binder;
    rebuild();
    return this;
  }

  public GridView<T> setTooltips(final Function<? super T, Tooltip> tooltips) {
    this.tooltips = tooltips;
    rebuild();
    return this;
  }

  private void rebuild() {
    this.session.cancel();
    this.slotsStale = true;
    invalidateLayout();
  }

  public GridView<T> setSpans(final Function<? super T, Span> spans) {
    this.spans = spans;
    this.coverageStale = true;
    invalidateLayout();
    anchorSelection();
    return this;
  }

  public Span span(final int index) {
    Objects.checkIndex(index, this.items.size());
    coverage();
    final var columns = this.spanColumns[index];
    final var rows = this.spanRows[index];
    if (columns == 0) {
      return Span.NONE;
    }
    return columns == 1 && rows == 1 ? Span.ONE : Span.of(columns, rows);
  }

  public int anchorOf(final int index) {
    Objects.checkIndex(index, this.items.size());
    coverage();
    return this.owner[index];
  }

  public int indexAt(final float x, final float y) {
    if (!this.arranged || this.items.isEmpty()) {
      return -1;
    }
    coverage();
    final var bounds = bounds();
    // A right-to-left grid is mirrored, so x is un-mirrored before it is treated as a column coordinate.
    final var flowX = isRightToLeft() ? bounds.x() + bounds.right() - x : x;
    final var view = this.viewport;
    if (flowX < view.x() || flowX >= view.right() || y < view.y() || y >= view.bottom()) {
      return -1;
    }
    final var step = step();
    final float localX = flowX - view.x() - this.padding.left();
    // The scroll offset is rounded the same way arrange rounds it, so hit tests agree with where
    // slots are drawn.
    final float localY = y - view.y() - this.padding.top() + Math.round(this.scrollY);
    if (localX < 0.0f || localY < 0.0f) {
      return -1;
    }
    // A point in the spacing after a cell hits only when the neighbouring cell belongs to the same span.
    final var column = (int) (localX / step);
    final var row = (int) (localY / step);
    if (column >= this.columns || row >= this.rows) {
      return -1;
    }
    final var covering = this.owner[row * this.columns + column];
    if (covering < 0) {
      return -1;
    }
    // A point is in the gap when its offset into the step is at least cellSize; e.g. cellSize 18
    // and spacing 2 put offsets 18 to 20 in the gap.
    final var gapX = localX - column * step >= this.cellSize;
    final var gapY = localY - row * step >= this.cellSize;
    if (gapX && (column + 1 >= this.columns || this.owner[row * this.columns + column + 1] != covering)) {
      return -1;
    }
    if (gapY && (row + 1 >= this.rows || this.owner[(row + 1) * this.columns + column] != covering)) {
      return -1;
    }
    return covering;
  }

  /**
   * Computes which anchor owns each cell of the row-major grid: walking the items in order, every item on a free
   * cell becomes an anchor and the cells its span covers record it as their owner.
   */
  private void coverage() {
    if (!this.coverageStale) {
      return;
    }
    final var count = this.items.size();
    final var columns = this.columns;
    // Rows are rounded up so a partial last row still counts; e.g. 20 items in 9 columns give (20
    // + 8) / 9 = 3 rows and 27 cells.
    final var rows = (count + columns - 1) / columns;
    final var cells = rows * columns;
    // The owner buffer only grows; cells past the current count keep old values, so readers must
    // stay within rows * columns.
    if (this.owner.length < cells) {
      this.owner = new int[cells];
    }
    // The per-item arrays are regrown together so spanColumns, spanRows, stamp and slotAt always
    // cover at least the item count.
    if (this.spanColumns.length < count) {
      this.spanColumns = new int[count];
      this.spanRows = new int[count];
      this.stamp = new int[count];
      this.slotAt = java.util.Arrays.copyOf(this.slotAt, count);
      this.epoch = 0; // A new stamp buffer is zeroed, so no live epoch may match a dead member.
    }
    final var owner = this.owner;
    // Only the live range is cleared to -1, meaning no anchor owns the cell yet.
    java.util.Arrays.fill(owner, 0, cells, -1);
    for (var i = 0; i < count; i++) {
      // Items are visited in index order, which is the same row-major order as the cells, so a
      // later item can only be swallowed by an earlier anchor.
      if (owner[i] >= 0) {
        // A cell an earlier anchor's span swallowed, not an anchor itself. Its span is zeroed so a stale value
        // cannot read as a size here.
        this.spanColumns[i] = 0;
        this.spanRows[i] = 0;
        continue;
      }
      final var column = i % columns;
      final var row = i / columns;
      var width = 1;
      var height = 1;
      final var item = this.items.get(i);
      // A null item, or a null span from the function, leaves the item a single cell.
      final var span = this.spans != null && item != null ? this.spans.apply(item) : null;
      if (span != null) {
        if (span.columns() == 0) {
          throw new IllegalArgumentException("A span function must not return Span.NONE: " + item);
        }
        // A span is clipped to the grid's edges and falls back to a single cell when it would overlap cells
        // an earlier span already holds.
        width = Math.min(span.columns(), columns - column);
        height = Math.min(span.rows(), rows - row);
        // Only a span larger than one cell is checked for overlap; a single cell at index i is
        // free, since owner[i] is negative here.
        if ((width > 1 || height > 1) && covered(owner, columns, column, row, width, height)) {
          width = 1;
          height = 1;
        }
      }
      for (var r = row; r < row + height; r++) {
        java.util.Arrays.fill(owner, r * columns + column, r * columns + column + width, i);
      }
      this.spanColumns[i] = width;
      this.spanRows[i] = height;
    }
    // rows is written only here, so readers of rows must call coverage() first or use rowCount().
    this.rows = rows;
    this.coverageStale = false;
  }

  private static boolean covered(final int[] owner, final int columns, final int column, final int row,
      final int width, final int height) {
    for (var r = row; r < row + height; r++) {
      for (var c = column; c < column + width; c++) {
        if (owner[r * columns + c] >= 0) {
          return true;
        }
      }
    }
    return false;
  }

  private int ownerAt(final int row, final int column) {
    return this.owner[row * this.columns + column];
  }

  /**
   * Moves the cursor, the anchor, and the selection onto the anchors that now own their cells, since spans may
   * have merged an index into a neighbour's extent.
   */
  private void anchorSelection() {
    if (this.spans == null || this.items.isEmpty()) {
      return;
    }
    coverage();
    if (this.cursor >= 0) {
      // The cursor and anchor are remapped before the selection so a covered index lands on the
      // item whose span now holds it.
      this.cursor = this.owner[this.cursor];
    }
    if (this.anchor >= 0) {
      this.anchor = this.owner[this.anchor];
    }
    // setSelection runs only when some index moved, so no events fire when spans changed nothing
    // for the selection.
    var moved = this.selectedIndex >= 0 && this.owner[this.selectedIndex] != this.selectedIndex;
    final var set = new TreeSet<Integer>();
    for (final var index : this.chosen) {
      set.add(this.owner[index]);
      moved |= this.owner[index] != index;
    }
    if (moved) {
      setSelection(set, this.selectedIndex < 0 ? -1 : this.owner[this.selectedIndex]);
    }
  }

  /** The length of {@code cells} rows or columns plus the gaps between them. */
  private float extent(final int cells) {
    // For zero cells this gives -spacing; callers pass at least one, or guard the zero case as
    // totalHeight does.
    return cells * this.cellSize + (cells - 1) * this.spacing;
  }

  @Override
  public GridView<T> setCellEditor(final CellEditor<T> editor) {
    this.cellEditor = editor;
    return this;
  }

  public boolean isEditing() {
    return this.session.isEditing();
  }

  @Override
  public GridView<T> cancelEdit() {
    this.session.cancel();
    return this;
  }

  /**
   * Swaps the cell at {@code index} for its editor. The edit is requested first; the editor opens only
   * once the host grants it.
   */
  private boolean startEdit(final int index, final int codePoint, final Modifiers modifiers) {
    final var editor = this.cellEditor;
    // An edit needs an editor, an index in range and a non-null item; otherwise nothing is
    // requested and false tells the caller the event was not used.
    if (editor == null || index < 0 || index >= this.items.size() || this.items.get(index) == null) {
      return false;
    }
    final var item = this.items.get(index);
    request(EDIT_CELL, item, value -> {
      // The slot may not be built yet; slotFor scrolls it into view and lays the grid out.
      final var slot = slotFor(index);
      if (slot == null) {
        return;
      }
      slot.edit(this.session.begin(editor, item, replacement -> report(CELL_EDITED, replacement, item),
          () -> restore(index), this::requestFocus));
      // The pinned index keeps the editing slot from being parked when its cell scrolls out of
      // view.
      this.pinned = index;
      this.session.focus(codePoint, modifiers);
    });
    return true;
  }

  /**
   * The slot for {@code index}, revealing the cell and forcing a layout pass when it is not built; {@code null}
   * while the slots are still stale.
   */
  private Slot<T> slotFor(final int index) {
    if (this.slotsStale || built(index) == null) {
      scrollToIndex(index);
      final var root = hostRoot();
      if (root != null && isAttached()) {
        root.layout();
      }
    }
    // A null result is possible when no root could run the layout, leaving the slots stale.
    return this.slotsStale ? null : built(index);
  }

  private Slot<T> built(final int index) {
    return index >= 0 && index < this.slotAt.length ? this.slotAt[index] : null;
  }

  /** Ends an edit and refills the cell from its stored item. */
  private void restore(final int index) {
    this.pinned = -1;
    final var slot = built(index);
    if (slot != null && index < this.items.size()) {
      slot.fill(this.items.get(index));
    }
    // Relayout lets the refilled content be measured again after the editor is gone.
    invalidateLayout();
  }

  public int columns() {
    return this.columns;
  }

  public GridView<T> setColumns(final int columns) {
    if (columns < 1) {
      throw new IllegalArgumentException("At least one column is needed: " + columns);
    }
    // Only a real change marks coverage stale, since a new column count moves every cell.
    if (columns != this.columns) {
      this.columns = columns;
      this.coverageStale = true;
      invalidateLayout();
      anchorSelection();
    }
    return this;
  }

  public float cellSize() {
    return this.cellSize;
  }

  public GridView<T> setCellSize(final float size) {
    // The negated comparison also rejects NaN, which fails every comparison.
    if (!(size > 0.0f) || Float.isInfinite(size)) {
      throw new IllegalArgumentException("Cell size must be finite and greater than 0: " + size);
    }
    this.cellSize = size;
    this.cellSizeSet = true;
    invalidateLayout();
    return this;
  }

  public float spacing() {
    return this.spacing;
  }

  public GridView<T> setSpacing(final float spacing) {
    if (!(spacing >= 0.0f) || Float.isInfinite(spacing)) {
      throw new IllegalArgumentException("Spacing must be finite and not negative: " + spacing);
    }
    this.spacing = spacing;
    this.spacingSet = true;
    invalidateLayout();
    return this;
  }

  public boolean isSelectable() {
    return this.selectable;
  }

  public GridView<T> setSelectable(final boolean selectable) {
    this.selectable = selectable;
    return this;
  }

  public int selectedIndex() {
    return this.selectedIndex;
  }

  @Override
  public GridView<T> select(final int index) {
    // Any cell of a span resolves to its anchor, and -1 clears the selection.
    final int cell = index == -1 ? -1 : anchorOf(index);
    setSelection(cell < 0 ? List.of() : List.of(cell), cell);
    this.anchor = cell;
    if (cell >= 0) {
      scrollToIndex(cell);
    }
    return this;
  }

  public Optional<T> selected() {
    return this.selectedIndex < 0 ? Optional.empty() : Optional.ofNullable(this.items.get(this.selectedIndex));
  }

  @Override
  public GridView<T> selectItem(final T item) {
    return select(Items.indexOf(this.items, this.keyFunction, item));
  }

  public SelectionMode selectionMode() {
    return this.mode;
  }

  @Override
  public GridView<T> setSelectionMode(final SelectionMode mode) {
    this.mode = Objects.requireNonNull(mode, "mode");
    // Leaving multiple mode keeps only the focused cell, or nothing when none is focused.
    if (mode == SelectionMode.SINGLE && this.chosen.size() > 1) {
      setSelection(this.selectedIndex < 0 ? List.of() : List.of(this.selectedIndex), this.selectedIndex);
    }
    return this;
  }

  public List<Integer> selectedIndexes() {
    return List.copyOf(this.chosen);
  }

  public List<T> selectedItems() {
    final List<T> selected = new ArrayList<>(this.chosen.size());
    for (final int index : this.chosen) {
      selected.add(this.items.get(index));
    }
    return Collections.unmodifiableList(selected);
  }

  @Override
  public GridView<T> selectIndexes(final Collection<Integer> indexes) {
    final var set = new TreeSet<Integer>();
    for (final Integer index : indexes) {
      // Naming any cell of a spanning item selects the item's anchor.
      set.add(anchorOf(Objects.requireNonNull(index, "index")));
    }
    if (this.mode == SelectionMode.SINGLE && set.size() > 1) {
      throw new IllegalArgumentException("A grid in SINGLE mode selects at most one cell: " + set);
    }
    final int current = currentFor(set, this.selectedIndex);
    setSelection(set, current);
    this.anchor = current;
    return this;
  }

  @Override
  public GridView<T> selectItems(final Collection<? extends T> items) {
    final List<Integer> indexes = new ArrayList<>(items.size());
    for (final T item : items) {
      final int index = Items.indexOf(this.items, this.keyFunction, item);
      if (index >= 0) {
        indexes.add(index);
      }
    }
    return selectIndexes(indexes);
  }

  @Override
  public GridView<T> selectAll() {
    if (this.mode == SelectionMode.MULTIPLE && !this.items.isEmpty()) {
      selectIndexes(allCells());
    }
    return this;
  }

  /** Every anchor index. */
  private List<Integer> allCells() {
    return cellsBetween(0, this.items.size() - 1);
  }

  /** Every anchor in {@code [from, to]}, ascending; cells covered by a span are skipped. */
  private List<Integer> cellsBetween(final int from, final int to) {
    coverage();
    final List<Integer> cells = new ArrayList<>(to - from + 1);
    for (var i = from; i <= to; i++) {
      if (this.owner[i] == i) {
        cells.add(i);
      }
    }
    return cells;
  }

  /** The cell focus follows once {@code set} is committed: {@code wanted} if kept, else the greatest index. */
  private int currentFor(final Collection<Integer> set, final int wanted) {
    if (set.contains(wanted)) {
      return wanted;
    }
    var last = -1;
    for (final int index : set) {
      last = Math.max(last, index);
    }
    return last;
  }

  private void setSelection(final Collection<Integer> set, final int current) {
    // Both snapshots are taken before and after the change, so listeners receive the old and new
    // lists even though chosen is reused.
    final var before = List.copyOf(this.chosen);
    final int previous = this.selectedIndex;
    this.chosen.clear();
    this.chosen.addAll(set);
    this.chosenBits.clear();
    // chosenBits mirrors chosen so painting can test membership by bit without boxing.
    for (final int index : this.chosen) {
      this.chosenBits.set(index);
    }
    this.selectedIndex = current;
    // A cleared selection leaves the cursor where it was.
    if (current >= 0) {
      this.cursor = current;
    }
    final var now = List.copyOf(this.chosen);
    if (!before.equals(now)) {
      report(SELECTED_MANY, now, before);
    }
    if (current != previous) {
      report(SELECTED, current, previous);
    }
  }

  private Modifier shortcutModifier() {
    return hostRoot() == null ? Modifier.CONTROL : hostRoot().shortcutModifier();
  }

  private void userPick(final int index, final boolean control, final boolean shift) {
    // Single mode asks the host once per change; applySelect then selects the index the host
    // returns.
    if (this.mode != SelectionMode.MULTIPLE) {
      if (index != this.selectedIndex) {
        request(SELECT, index, this::applySelect);
      }
      return;
    }
    final TreeSet<Integer> set;
    final int current;
    if (shift) {
      // Every anchor from the selection anchor to the picked cell.
      final int from = this.anchor >= 0 ? this.anchor : index;
      // The range covers anchors only, so cells a span covers are not added twice.
      set = new TreeSet<>(cellsBetween(Math.min(from, index), Math.max(from, index)));
      this.anchor = from;
      current = index;
    } else if (control) {
      set = new TreeSet<>(this.chosen);
      final boolean added = set.add(index);
      if (!added) {
        set.remove(index);
      }
      this.anchor = index;
      // Toggling off the picked cell moves focus to the kept selected index, else the greatest
      // remaining index.
      current = added ? index : currentFor(set, this.selectedIndex);
    } else {
      set = new TreeSet<>(List.of(index));
      this.anchor = index;
      current = index;
    }
    userSelectMany(set, current);
  }

  private void userSelectMany(final Collection<Integer> set, final int current) {
    final var wanted = List.copyOf(new TreeSet<>(set));
    // No request is sent when the set and the focus would both stay the same.
    if (wanted.equals(List.copyOf(this.chosen)) && current == this.selectedIndex) {
      return;
    }
    request(SELECT_MANY, wanted, indexes -> applyMany(indexes, current));
  }

  private void applyMany(final List<Integer> indexes, final int wanted) {
    if (indexes == null) {
      return;
    }
    final var set = new TreeSet<Integer>();
    for (final Integer index : indexes) {
      if (Items.isIndex(index, this.items.size())) {
        // The host may hand back covered cells; each is mapped to its anchor.
        set.add(anchorOf(index));
      }
    }
    final int current = currentFor(set, wanted);
    setSelection(set, current);
    if (current >= 0) {
      scrollToIndex(current);
    }
  }

  private void applySelect(final Integer index) {
    if (Items.isIndexOrNone(index, this.items.size())) {
      select(index);
    }
  }

  @Override
  public GridView<T> setActivateOnClick(final boolean onClick) {
    this.activateOnClick = onClick;
    return this;
  }

  public int hoveredIndex() {
    for (var i = 0; i < this.active.size(); i++) {
      final var slot = this.active.get(i);
      if (nodeOf(slot).isHoverWithin()) {
        return slot.index;
      }
    }
    return -1;
  }

  /**
   * A cell was clicked: the selection is updated, the click is requested, and a left click then starts an edit
   * or activates the cell.
   */
  private void clicked(final int index, final PointerButtonEvent event) {
    final var left = event.button() == MouseButton.LEFT;
    this.cursor = index;
    if (this.selectable && left) {
      userPick(index, event.modifiers().has(shortcutModifier()), event.modifiers().shift());
    }
    // A slot can hold an index beyond the items between a shrink and the next arrange, so the
    // click stops after the selection step.
    if (index >= this.items.size()) {
      return;
    }
    request(CLICK, new Click<>(index, this.items.get(index), event.button(), event.modifiers()), this::applyClick);
    if (left && event.clicks() == 2 && !this.activateOnClick && startEdit(index, -1, event.modifiers())) {
      return; // A double click opened the editor instead of activating.
    }
    // With activate-on-click a single click activates; otherwise a double click does, unless it
    // opened an editor above.
    if (left && event.clicks() == (this.activateOnClick ? 1 : 2)) {
      request(ACTIVATE, index, this::applyActivate);
    }
  }

  private void applyActivate(final Integer index) {
    if (Items.isIndex(index, this.items.size())) {
      report(ACTIVATED, index, index);
    }
  }

  private void applyClick(final Click<?> click) {
    if (click != null && click.index() >= 0 && click.index() < this.items.size()) {
      report(CLICKED, click, click);
    }
  }

  public float scrollY() {
    return this.scrollY;
  }

  public GridView<T> setScrollY(final float scrollY) {
    if (Float.isNaN(scrollY)) {
      throw new IllegalArgumentException("A scroll offset must not be NaN");
    }
    scrollTo(scrollY);
    return this;
  }

  public GridView<T> scrollToIndex(final int index) {
    // The cell is revealed on the next arrange.
    Objects.checkIndex(index, this.items.size());
    this.reveal = index;
    invalidateArrangement();
    return this;
  }

  private boolean scrollTo(final float scrollY) {
    // Before the first arrange the upper bound is unknown, so only negatives are clamped; arrange
    // clamps again later.
    final float max = this.arranged ? Math.max(0.0f, totalHeight() - this.viewport.height()) : Float.MAX_VALUE;
    final float next = Math.max(0.0f, Math.min(scrollY, max));
    if (next == this.scrollY) {
      return false;
    }
    this.scrollY = next;
    invalidateArrangement();
    return true;
  }

  private float step() {
    return this.cellSize + this.spacing;
  }

  private int rowCount() {
    return (this.items.size() + this.columns - 1) / this.columns;
  }

  /** The full content height: the rows, the spacing between them, and the padding. */
  private float totalHeight() {
    final int rows = rowCount();
    return rows == 0 ? 0.0f : extent(rows) + this.padding.vertical();
  }

  private float totalWidth() {
    return extent(this.columns) + this.padding.horizontal();
  }

  @Override
  protected Set<String> requiredStyleKeys() {
    return REQUIRED;
  }

  @Override
  protected void onApplyTheme(final Theme theme) {
    this.cellPaint = theme.paintOr("grid.cell", Paint.NONE);
    this.hoveredPaint = theme.paintOr("grid.cell.hovered", Paint.NONE);
    this.selectedPaint = theme.paintOr("grid.cell.selected", this.hoveredPaint);
    this.focusPaint = theme.paintOr("grid.focus", theme.paintOr("button.focus", Paint.NONE));
    this.hoveredBackPaint = theme.paintOr("grid.cell.hovered.back", Paint.NONE);
    this.highlightInsets = theme.insetsOr("grid.cell.highlight", Insets.NONE);
    this.cellPadding = theme.insetsOr("grid.cell.padding", DEFAULT_CELL_PADDING);
    this.padding = theme.insetsOr("grid.padding", Insets.NONE);
    if (!this.cellSizeSet) {
      final var size = theme.metricOr("grid.cell.size", 18.0f);
      this.cellSize = size > 0.0f && Float.isFinite(size) ? size : 18.0f;
    }
    if (!this.spacingSet) {
      final var spacing = theme.metricOr("grid.spacing", 0.0f);
      this.spacing = Float.isFinite(spacing) ? Math.max(0.0f, spacing) : 0.0f;
    }
    this.thumb = theme.paintOr("scroll.thumb", Paint.NONE);
    this.thumbHovered = theme.paintOr("scroll.thumb.hovered", this.thumb);
    this.track = theme.paintOr("scroll.track", Paint.NONE);
  }

  /**
   * Measures to all columns and rows; when they overflow the available height, the height is clamped to it and
   * room for the scroll bar is added to the width.
   */
  @Override
  protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
    // Active slots are measured at their span size.
    for (var i = 0; i < this.active.size(); i++) {
      final var slot = this.active.get(i);
      context.measure(slot, slot.width, slot.height);
    }
    if (this.items.isEmpty()) {
      return Size.ZERO;
    }
    final var height = totalHeight();
    // An unbounded height never overflows, so no gutter is reserved then.
    final var overflow = !Float.isInfinite(availableHeight) && height > availableHeight;
    return new Size(totalWidth() + (overflow ? GUTTER : 0.0f), overflow ? availableHeight : height);
  }

  @Override
  protected void arrange(final ArrangeContext context, final Rect bounds) {
    coverage();
    final int count = this.items.size();
    final var total = totalHeight();
    // The bar shows only when the content is taller than the given bounds, and its gutter narrows
    // the viewport.
    this.barShown = total > bounds.height();
    this.viewport = new Rect(bounds.x(), bounds.y(), Math.max(0.0f, bounds.width() - (this.barShown ? GUTTER : 0.0f)),
        bounds.height());
    this.maxScrollY = Math.max(0.0f, total - this.viewport.height());
    final var step = step();

    // A pending reveal scrolls to the anchor that owns the target cell.
    if (this.reveal >= 0 && this.reveal < count) {
      // The reveal runs before the scroll clamp, so a target near the end still ends within
      // maxScrollY.
      revealCell(this.owner[this.reveal]);
    }
    this.reveal = -1;
    this.scrollY = Math.max(0.0f, Math.min(this.scrollY, this.maxScrollY));
    this.arranged = true;

    if (this.slotsStale) {
      this.slotsStale = false;
      refill();
    }
    // Every anchor that owns a visible cell is stamped with the current epoch.
    if (++this.epoch == Integer.MAX_VALUE) {
      java.util.Arrays.fill(this.stamp, 0);
      this.epoch = 1;
    }
    // The visible rows, offset by the top padding.
    final float top = this.scrollY - this.padding.top();
    // Top padding is subtracted so row 0 starts after it; e.g. scrollY 0 with padding 4 gives top
    // -4, clamped to row 0.
    final int firstRow = Math.max(0, (int) Math.floor(top / step));
    final int lastRow = Math.min(this.rows - 1, (int) Math.floor((top + this.viewport.height()) / step));
    if (count > 0 && this.viewport.height() > 0.0f) {
      for (var row = firstRow; row <= lastRow; row++) {
        for (var column = 0; column < this.columns; column++) {
          final var covering = ownerAt(row, column);
          if (covering >= 0) {
            this.stamp[covering] = this.epoch;
          }
        }
      }
    }
    // Slots whose anchor is no longer visible are parked, except the one being edited.
    for (var i = this.active.size() - 1; i >= 0; i--) {
      final var slot = this.active.get(i);
      if (this.stamp[slot.index] != this.epoch && slot.index != this.pinned) {
        park(i);
      }
    }
    if (count > 0 && this.viewport.height() > 0.0f) {
      for (var row = firstRow; row <= lastRow; row++) {
        for (var column = 0; column < this.columns; column++) {
          final var covering = ownerAt(row, column);
          // Each anchor gets one slot, however many visible cells it covers.
          if (covering >= 0 && this.slotAt[covering] == null) {
            take(context, covering);
          }
        }
      }
    }

    // The scroll offset is rounded to whole pixels where the slots are placed.
    final float offset = Math.round(this.scrollY);
    final float left = bounds.x() + this.padding.left();
    final float y = bounds.y() + this.padding.top() - offset;
    for (var i = 0; i < this.active.size(); i++) {
      final var slot = this.active.get(i);
      final float width = extent(this.spanColumns[slot.index]);
      final float height = extent(this.spanRows[slot.index]);
      // A slot whose span changed is measured again at its new size before it is arranged.
      if (width != slot.width || height != slot.height) {
        slot.width = width;
        slot.height = height;
        context.measure(slot, width, height);
      }
      // Slots are placed by their anchor's row and column, and a span extends right and down from
      // that cell.
      context.arrange(slot, new Rect(left + slot.index % this.columns * step, y + slot.index / this.columns * step,
          width, height));
    }

    // The track sits at the node's edge; flow() mirrors it for a right-to-left grid.
    this.bar.update(flow(new Rect(bounds.right() - 6.0f, bounds.y(), 6.0f, bounds.height())),
        this.viewport.height(), Math.max(total, this.viewport.height()));
    this.thumbRect = this.bar.thumb(this.scrollY, this.maxScrollY);
  }

  /** Brings a cell into view: its top when it starts above or is taller than the view, else its bottom when it ends below. */
  private void revealCell(final int index) {
    final float top = this.padding.top() + index / this.columns * step();
    final float height = extent(this.spanRows[index]);
    final float view = this.viewport.height();
    if (top < this.scrollY || height > view) {
      this.scrollY = top;
    } else if (top + height > this.scrollY + view) {
      this.scrollY = top + height - view;
    }
  }

  /**
   * Refills every active slot whose index is still an anchor, parks the rest, and clears the entries past the
   * item count.
   */
  private void refill() {
    final var count = this.items.size();
    for (var i = this.active.size() - 1; i >= 0; i--) {
      final var slot = this.active.get(i);
      // A slot survives only while its index is in range and still its own owner, as spans may
      // have swallowed it.
      if (slot.index < count && this.owner[slot.index] == slot.index) {
        slot.fill(this.items.get(slot.index));
      } else {
        // No longer an anchor: the slot returns to the pool.
        park(i);
      }
    }
    // Entries past the count are cleared so a grown list never finds a slot from an older binding.
    for (var i = count; i < this.slotAt.length; i++) {
      this.slotAt[i] = null;
    }
  }

  /** Swap-removes the active slot at {@code position} and returns it to the pool. */
  private void park(final int position) {
    final int last = this.active.size() - 1;
    final var slot = this.active.get(position);
    this.active.set(position, this.active.get(last));
    this.active.remove(last);
    // The slotAt entry is cleared only if it still points at this slot, as another slot may have
    // taken the index.
    if (slot.index < this.slotAt.length && this.slotAt[slot.index] == slot) {
      this.slotAt[slot.index] = null;
    }
    slot.park();
    this.pool.addLast(slot);
  }

  private void take(final ArrangeContext context, final int index) {
    // The most recently parked slot is reused first.
    var slot = this.pool.pollLast();
    if (slot == null) {
      slot = new Slot<>(this.ui, this);
      addChild(slot);
    } else {
      slot.setVisible(true);
    }
    slot.index = index;
    slot.width = extent(this.spanColumns[index]);
    slot.height = extent(this.spanRows[index]);
    this.slotAt[index] = slot;
    this.active.add(slot);
    slot.fill(this.items.get(index));
    // The slot is measured at its span size before it is arranged.
    context.measure(slot, slot.width, slot.height);
  }

  @Override
  protected Rect childClip() {
    return flow(this.viewport);
  }

  /** Paints the scroll bar over the clipped cell slots. */
  @Override
  protected void paintOverChildren(final Painter painter, final Rect bounds) {
    if (this.barShown) {
      this.track.paint(painter, this.bar.track());
      (this.thumbDrag.isDragging() ? this.thumbHovered : this.thumb).paint(painter, this.thumbRect);
    }
  }

  @Override
  protected void onFocusGained(final FocusEvent event) {
    if (this.cursor < 0 && !this.items.isEmpty()) {
      this.cursor = this.selectedIndex >= 0 ? this.selectedIndex : 0;
    }
  }

  @Override
  protected void onPointerPress(final PointerButtonEvent event) {
    this.thumbDrag.release();
    if (event.button() != MouseButton.LEFT || !this.barShown) {
      return;
    }
    // A page is one step less than the viewport, but never less than one step.
    final float page = Math.max(step(), this.viewport.height() - step());
    final var next = this.thumbDrag.press(event.x(), event.y(), this.scrollY, this.maxScrollY, page);
    if (!Float.isNaN(next)) {
      scrollTo(next);
      event.consume();
    }
  }

  @Override
  protected void onDragStart(final DragEvent event) {
    onDrag(event);
  }

  @Override
  protected void onDrag(final DragEvent event) {
    if (this.thumbDrag.isDragging()) {
      scrollTo(this.thumbDrag.drag(event.x(), event.y(), this.maxScrollY));
      event.consume();
    }
  }

  @Override
  protected void onDragEnd(final DragEvent event) {
    this.thumbDrag.release();
  }

  @Override
  protected void onPointerRelease(final PointerButtonEvent event) {
    if (event.button() == MouseButton.LEFT) {
      this.thumbDrag.release();
    }
  }

  @Override
  protected void onScroll(final ScrollEvent event) {
    // One scroll unit moves one row step; a positive scrollY moves the view up.
    if (scrollTo(this.scrollY - event.scrollY() * step())) {
      event.consume();
    }
  }

  @Override
  protected void onChar(final CharEvent event) {
    final var codePoint = event.codePoint();
    // Shortcuts, control characters and whitespace never start an edit, so typing only starts one
    // for printable input.
    if (event.modifiers().control() || event.modifiers().alt() || Character.isISOControl(codePoint)
        || Character.isWhitespace(codePoint)) {
      return;
    }
    if (startEdit(this.cursor, codePoint, event.modifiers())) {
      event.consume();
    }
  }

  @Override
  protected void onKey(final KeyEvent event) {
    if (!event.action().isDown() || event.modifiers().alt()) {
      return;
    }
    final int count = this.items.size();
    if (count == 0) {
      return;
    }
    final var key = event.key();
    final boolean control = event.modifiers().control();
    final boolean press = event.action() == KeyAction.PRESS;
    coverage();
    // Moves start from the anchor that owns the cursor's cell.
    final int from = this.owner[Math.min(Math.max(this.cursor, 0), count - 1)];
    if (event.modifiers().has(event.shortcutModifier()) && key == Key.A) {
      if (press && this.selectable && this.mode == SelectionMode.MULTIPLE) {
        userSelectMany(allCells(), from);
        event.consume();
      }
      return;
    }
    // Control or the shortcut key only pass through for Home and End, where control jumps to the
    // grid's ends.
    if ((control || event.modifiers().has(event.shortcutModifier())) && key != Key.HOME && key != Key.END) {
      return;
    }
    if (press && key == Key.F2 && !control) {
      if (startEdit(this.cursor, -1, event.modifiers())) {
        event.consume();
      }
      return;
    }
    if (press && (key.isEnter() || key == Key.SPACE)) {
      // Activates the cell the cursor rests on.
      if (this.cursor >= 0) {
        request(ACTIVATE, this.cursor, this::applyActivate);
      }
      event.consume();
      return;
    }
    final int columns = this.columns;
    final int column = from % columns;
    final int row = from / columns;
    // The number of whole rows that fit in the viewport.
    final int page = Math.max(1, (int) Math.floor((this.viewport.height() + this.spacing) / step()));
    final int next = switch (Flow.key(key, isRightToLeft())) {
      case LEFT -> previousItem(from); // Flow-relative.
      case RIGHT -> nextItem(from);
      case UP -> row > 0 ? ownerAt(row - 1, column) : from;
      // Moving down starts below from's whole span, so a tall item is stepped past rather than
      // into.
      case DOWN -> below(from, row + this.spanRows[from], column);
      case HOME -> control ? 0 : ownerAt(row, 0);
      // End goes to the last cell of the row, clipped to the last item in a short final row.
      case END -> control ? this.owner[count - 1] : this.owner[Math.min(count - 1, row * columns + columns - 1)];
      case PAGE_UP -> ownerAt(Math.max(0, row - page), column);
      case PAGE_DOWN -> below(from, Math.min(this.rows - 1, row + page), column);
      default -> -1;
    };
    if (next < 0) {
      return; // An unhandled key is not consumed.
    }
    this.cursor = next;
    scrollToIndex(next);
    if (this.selectable) {
      userPick(next, false, event.modifiers().shift());
    }
    event.consume();
  }

  /** The anchor after {@code from} in reading order, skipping the cells its span covers. */
  private int nextItem(final int from) {
    for (var i = from + 1; i < this.items.size(); i++) {
      // Owners greater than from are anchors after it; cells covered by from or by earlier spans
      // are skipped.
      if (this.owner[i] > from) {
        return this.owner[i];
      }
    }
    return from;
  }

  private int previousItem(final int from) {
    for (var i = from - 1; i >= 0; i--) {
      if (this.owner[i] != from) {
        return this.owner[i];
      }
    }
    return from;
  }

  /**
   * The nearest anchor other than {@code from} in {@code column}, searched upward from {@code row} to the row
   * below {@code from}'s; {@code from} when there is none.
   */
  private int below(final int from, final int row, final int column) {
    final int fromRow = from / this.columns;
    // The search runs from the target row back toward from, so a shorter last row still yields the
    // nearest anchor in that column.
    for (var r = Math.min(row, this.rows - 1); r > fromRow; r--) {
      final var covering = ownerAt(r, column);
      if (covering >= 0 && covering != from) {
        return covering;
      }
    }
    return from;
  }

  /** A pooled cell that holds the component shown for one anchor. */
  private static final class Slot<T> extends BuiltInComposite<Slot<T>> implements HasTooltip<Slot<T>> {

    private final GridViewImpl<T> grid;
    /** The anchor the slot is bound to, {@code -1} while it is parked. */
    private int index;
    private float width;
    private float height;
    private Component<?> content;
    /** The binder {@link #content} was created for, kept across park so recycling rebinds without rebuilding. */
    private CellBinder<?, ?> contentBinder;
    private Rect highlight;
    private Rect highlightBounds;
    private Insets highlightInsets;

    Slot(final ComponentFactoryImpl ui, final GridViewImpl<T> grid) {
      super(ui);
      this.grid = grid;
      this.index = -1;
    }

    void edit(final Component<?> editor) {
      drop();
      this.content = editor;
      addContent(editor);
      invalidateLayout();
    }

    /** Removes the held content widget from the cell. */
    private void drop() {
      if (this.content != null) {
        removeChild(this.content);
        this.content = null;
        this.contentBinder = null;
      }
    }

    /**
     * Parks the slot for recycling. A binder cell is kept rather than removed, so the next item that uses the
     * same binder can rebind it.
     */
    void park() {
      // A binder cell stays attached but hidden, so its widget can be rebound; a factory widget is
      // always dropped.
      if (this.contentBinder == null) {
        drop();
      }
      setVisible(false);
      this.index = -1;
    }

    /** Shows {@code item} — rebinding the held binder cell, or swapping in a fresh widget when nothing can be reused. */
    void fill(final T item) {
      final var binder = this.grid.binder;
      if (binder == null) {
        drop();
        if (item != null) {
          this.content = this.grid.cellFactory.apply(item);
          addContent(this.content);
        }
      } else {
        // A cell made by another binder cannot be rebound and is replaced.
        if (this.contentBinder != binder) {
          drop();
        }
        if (item == null) {
          if (this.content != null) {
            this.content.setVisible(false);
          }
        } else {
          if (this.content == null) {
            this.content = binder.create(this.grid.ui);
            this.contentBinder = binder;
            addContent(this.content);
          }
          this.content.setVisible(true);
          binder.bind(this.content, item);
        }
      }
      final Tooltip shown = item != null && this.grid.tooltips != null ? this.grid.tooltips.apply(item) : null;
      if (shown == null) {
        clearTooltip();
      } else {
        setTooltip(shown);
      }
      invalidateLayout();
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
      if (this.content != null) {
        final var padding = this.grid.cellPadding;
        context.measure(this.content, Math.max(0.0f, availableWidth - padding.horizontal()),
            Math.max(0.0f, availableHeight - padding.vertical()));
      }
      return new Size(this.width, this.height);
    }

    @Override
    protected void arrange(final ArrangeContext context, final Rect bounds) {
      if (this.content != null) {
        context.arrange(this.content, bounds.shrink(this.grid.cellPadding));
      }
    }

    /** The highlight box for {@code bounds}, cached while the bounds and the insets stay the same. */
    private Rect highlight(final Rect bounds) {
      final var insets = this.grid.highlightInsets;
      // Bounds and insets are compared by identity, so equal but new objects recompute the box.
      if (this.highlight == null || this.highlightBounds != bounds || this.highlightInsets != insets) {
        this.highlight = bounds.shrink(insets);
        this.highlightBounds = bounds;
        this.highlightInsets = insets;
      }
      return this.highlight;
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
      this.grid.cellPaint.paint(painter, bounds);
      if (this.grid.hoveredBackPaint != Paint.NONE && isHoverWithin()) {
        this.grid.hoveredBackPaint.paint(painter, highlight(bounds));
      }
    }

    /** Paints the selection or hover highlight and the focus ring over the content. */
    @Override
    protected void paintOverChildren(final Painter painter, final Rect bounds) {
      // A parked slot has index -1; it is hidden then and is not painted.
      if (this.grid.chosenBits.get(this.index)) {
        this.grid.selectedPaint.paint(painter, highlight(bounds));
      } else if (isHoverWithin()) {
        this.grid.hoveredPaint.paint(painter, highlight(bounds));
      }
      if (this.index == this.grid.cursor && this.grid.isFocusVisible()) {
        this.grid.focusPaint.paint(painter, bounds);
      }
    }

    @Override
    protected void onClick(final PointerButtonEvent event) {
      this.grid.clicked(this.index, event);
      event.consume();
    }
  }
}
