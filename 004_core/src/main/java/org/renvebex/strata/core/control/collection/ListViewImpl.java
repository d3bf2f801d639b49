/*
 * Shows a list of items as rows, building a cell component only for the rows in view plus at most
 * one pinned row, and paints the row fills, selection rings, a drop line and a scroll bar itself.
 * New items or a refresh mark the built cells stale, and the next arrange works out the visible
 * range from the scroll offset, builds and places those cells, and fills the per-slot paint arrays
 * that drawRows reads. Pointer, key and character input turns into select, activate, multi-select,
 * edit and move requests, sent through a route when one is set and through request otherwise. The
 * apply methods check each answer again before changing state, and setSelection and replaceItems
 * report what changed. Cell edits replace a row's cell with the editor component and pin that row
 * so the editor survives scrolling.
 */
package org.renvebex.strata.core.control.collection;

import static java.util.Objects.requireNonNull;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntUnaryOperator;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.item.CellEditor;
import org.renvebex.strata.api.control.attribute.item.ItemDragging;
import org.renvebex.strata.api.control.attribute.item.SelectionMode;
import org.renvebex.strata.api.control.collection.ListView;
import org.renvebex.strata.api.event.input.CharEvent;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.event.input.ScrollEvent;
import org.renvebex.strata.api.event.input.TransferEvent;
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
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.transfer.DropEffect;
import org.renvebex.strata.api.transfer.Transfer;
import org.renvebex.strata.core.control.Caption;
import org.renvebex.strata.core.control.Motion;
import org.renvebex.strata.core.layout.EdgeScroll;
import org.renvebex.strata.core.layout.ScrollTrack;
import org.renvebex.strata.core.layout.ThumbDrag;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.text.TextLine;

/**
 * A virtualised single- or multi-select list whose state changes from user input are asked for
 * first and applied in callbacks, so a host can veto or redirect them.
 */
public final class ListViewImpl<T> extends BuiltInComposite<ListView<T>> implements ListView<T> {

  /** The narrowest the list wants to be -- enough to stay usable. */
  public static final float MIN_WIDTH = 40;

  /**
   * Style keys this control declares as required, returned from requiredStyleKeys.
   */
  private static final Set<String> REQUIRED = Set.of("list.row.selected", "scroll.thumb");
  /**
   * The room left at the right for the scroll bar when the list overflows, so the bar never lies
   * across the rows while everything fits.
   */
  private static final float GUTTER = 8;

  /**
   * Row index to built cell; after an arrange it holds only rows in the visible range plus the
   * pinned row, and it is cleared whole when rowsStale is set.
   */
  private final Map<Integer, Component<?>> rows = new HashMap<>();
  /**
   * The vertical scroll track; arrange updates its geometry and it yields the thumb rectangle for
   * a scroll offset.
   */
  private final ScrollTrack bar = new ScrollTrack(true);
  /**
   * Turns presses and drags on the track into scroll offsets; isDragging also picks the hovered
   * thumb paint.
   */
  private final ThumbDrag thumbDrag = new ThumbDrag(bar, true);

  /**
   * Replaced whole by replaceItems and never changed in place here, so row indexes stay stable
   * between setItems calls.
   */
  private List<T> items = List.of();
  private Function<? super T, ? extends Component<?>> cellFactory;
  /**
   * Identity by default; matches items across setItems, refresh(item), selectItem and selectItems,
   * so two items with equal keys count as the same row.
   */
  private Function<? super T, ?> keyFunction;
  /**
   * Null turns type-ahead off, and then typed characters may start a cell edit instead (see
   * onChar).
   */
  private Function<? super T, ?> typeAheadName;
  private final TypeAhead typeAhead;
  private CellEditor<T> cellEditor;
  private final CellEditSession session;
  /**
   * When set, every edit start and cancel goes through it and the local session is bypassed.
   */
  private ListViewImpl.EditRoute editRoute;
  /**
   * The row whose cell arrange keeps built even while out of view; -1 when none.
   */
  private int pinnedRow = -1;
  private float rowHeight = 20;
  private float rowSpacing;
  /**
   * The current row, -1 when none; replaceItems and the select paths keep it inside chosen when
   * chosen is not empty.
   */
  private int selectedIndex = -1;
  /**
   * Sorted, so every copy taken from it lists indexes in ascending order.
   */
  private final TreeSet<Integer> chosen = new TreeSet<>();
  private SelectionMode mode = SelectionMode.SINGLE;
  /**
   * The fixed end of a Shift range; -1 when there is none, and then the picked row serves as its
   * own anchor.
   */
  private int anchor = -1;
  private boolean deselectable;
  private boolean activateOnClick;
  private boolean rowBackgrounds = true;
  private Text placeholder;
  private TextLine placeholderLine = TextLine.EMPTY;
  /**
   * Set when indexes or cell contents may no longer match the built cells; the next arrange drops
   * every cell and rebuilds.
   */
  private boolean rowsStale;
  /**
   * A row to scroll into view at the next arrange; -1 when none.
   */
  private int reveal = -1;
  private boolean dragScroll = true;
  private Function<? super List<T>, Transfer> dragTransfer;
  /**
   * The rows carried by a drag this list started; set at drag start and cleared when the transfer
   * ends.
   */
  private List<Integer> draggedRows;
  /**
   * The insertion gap under the pointer during a self-drop; -1 until the first drag-over.
   */
  private int dropGap = -1;
  /**
   * A row pressed inside an already chosen group, taken on release unless the press becomes a
   * drag; -1 when none.
   */
  private int pendingPick = -1;
  /**
   * The two-pixel line shown at the drop gap; null when no drop line is shown.
   */
  private Rect dropMark;
  /**
   * Reads the painter field, which holds a painter only while paintOverChildren runs.
   */
  private final Runnable drawDrop = () -> this.drop.paint(this.painter, this.dropMark);
  private Paint drop;
  /**
   * The current scroll offset in content pixels, kept between 0 and maxScrollY once arranged.
   */
  private float scrollY;
  private long smoothMillis;
  /**
   * Each animation step goes through scrollTo, so gliding clamps and invalidates exactly as a
   * direct scroll does.
   */
  private final Motion glide = new Motion(offset -> scrollTo(offset));
  /**
   * Total content height minus viewport height, floored at 0; refreshed by every arrange.
   */
  private float maxScrollY;
  /**
   * False until the first arrange; before then scrollTo and glideTo cannot clamp to the content
   * end, and a reveal jumps instead of gliding.
   */
  private boolean arranged;
  private boolean barShown;
  /**
   * The area rows live in: the inner bounds minus the bar gutter when the bar shows outside column
   * mode.
   */
  private Rect viewport = Rect.ZERO;
  /**
   * The viewport passed through flow, used for clipping and edge-scroll hit tests.
   */
  private Rect shownViewport = Rect.ZERO;
  /**
   * The clip for child cells: the centred column in column mode, otherwise the shown viewport.
   */
  private Rect rowClip = Rect.ZERO;
  private float rowWidth;
  private float rowX;
  private boolean standalone;
  // By painting slot, refreshed every arrange: which row, where, and its ring edge cache.
  private final Runnable drawRows = this::drawRows;
  /**
   * Parallel arrays indexed by painting slot, 0 to paintCount - 1; they only grow, and slots past
   * paintCount hold leftovers that are never read.
   */
  private int[] paintIndex = new int[0];
  private Rect[] paintRect = new Rect[0];
  private Component<?>[] paintCell = new Component<?>[0];
  private Rect[][] paintRing = new Rect[0][];
  private int paintCount;
  /**
   * Four one-pixel lines in standalone mode, inner pair first then outer pair; empty otherwise.
   */
  private Rect[] edges = new Rect[0];
  private Rect thumbRect = Rect.ZERO;
  /** Membership index for per-row painting; rebuilt whenever the selection set changes. */
  private final BitSet chosenBits = new BitSet();
  /**
   * Last pointer y seen, used to work out the hovered row while painting.
   */
  private float pointerY;

  /** List fill. */
  private Paint background = Paint.NONE;
  /** List row fill. */
  private Paint row = Paint.NONE;
  /** List row fill while hovered. */
  private Paint rowHovered = Paint.NONE;
  /** List row fill while selected. */
  private Paint rowSelected = Paint.NONE;
  /** List row fill while selected but unfocused. */
  private Paint rowSelectedUnfocused = Paint.NONE;
  /** Row ring. */
  private Paint ring = Paint.NONE;
  /** The ring used while the focus is not shown. */
  private Paint ringUnfocused = Paint.NONE;
  /** Framed-mode inner border stroke. */
  private Paint edge = Paint.NONE;
  /** Framed-mode outer border stroke. */
  private Paint edgeOuter = Paint.NONE;
  /** Framed-mode row width cap, from the theme. */
  private float rowLimit;
  /**
   * Stays NONE unless the list was standalone when the theme was applied.
   */
  private Insets padding = Insets.NONE;
  private float barGap = 2;
  /**
   * Rows moved per unit of wheel scroll.
   */
  private float scrollRows = 1;
  private Paint thumb = Paint.NONE;
  private Paint thumbHovered = Paint.NONE;
  private Paint track = Paint.NONE;
  private TextStyle placeholderStyle = TextStyle.DEFAULT;
  /**
   * Holds a painter only inside paint and paintOverChildren, for the drawRows and drawDrop
   * callbacks.
   */
  private Painter painter;

  /**
   * Optional hooks set by route and routeMany; while null the list falls back to request and
   * report.
   */
  private IntConsumer selectRoute;
  private IntConsumer activateRoute;
  private SelectionReport selectedRoute;
  private ListViewImpl.ManyRequest selectManyRoute;
  private ListViewImpl.ManyReport selectedManyRoute;

  /**
   * The cell factory is required; key and type-ahead names default to the item itself.
   */
  public ListViewImpl(ComponentFactoryImpl ui, Function<? super T, ? extends Component<?>> cellFactory) {
    super(ui);
    this.cellFactory = requireNonNull(cellFactory, "cellFactory");
    this.keyFunction = Function.identity();
    this.typeAheadName = Function.identity();
    this.typeAhead = new TypeAhead();
    this.session = new CellEditSession(ui);
    this.placeholder = Text.empty();
  }

  public List<T> items() {
    return this.items;
  }

  @Override
  public ListView<T> setItems(List<? extends T> items) {
    // The index moves are worked out against the old items before replaceItems swaps them in.
    List<T> next = Items.copyOf(items);
    replaceItems(next, keyMoves(next));
    return this;
  }

  /**
   * Builds the old-to-new index mapping for every chosen row and the current row, matched by key,
   * for replaceItems to carry the selection across.
   */
  IntUnaryOperator keyMoves(List<T> next) {
    Set<Integer> rows = new HashSet<>(this.chosen);
    if (this.selectedIndex >= 0) rows.add(this.selectedIndex);
    return Items.moves(this.items, next, this.keyFunction, rows);
  }

  /**
   * Swaps in new items and moves the selection along with them; rows the mapping sends below 0
   * drop out of the selection.
   */
  void replaceItems(List<T> next, IntUnaryOperator moves) {
    // Edits settle first because the editor's row index may mean a different item afterwards.
    cancelEdits();
    // Snapshots taken before anything changes, so the reports below can compare old and new state.
    var before = selected();
    var beforeIndex = this.selectedIndex;
    var beforeSet = List.copyOf(this.chosen);
    var beforeItems = selectedItems();
    var set = new TreeSet<Integer>();
    for (var row : this.chosen) {
      var moved = moves.applyAsInt(row);
      if (moved >= 0) set.add(moved);
    }
    var index = beforeIndex < 0 ? -1 : moves.applyAsInt(beforeIndex);
    // When the current row is gone but other chosen rows survive, the highest survivor becomes
    // current; chosen {1, 3} with 3 removed and 1 kept at 1 gives current 1.
    if (index < 0 && !set.isEmpty()) index = set.last();
    // SINGLE mode collapses the survivors to the current row alone.
    if (index >= 0 && this.mode == SelectionMode.SINGLE) {
      set.clear();
      set.add(index);
    }
    this.items = next;
    this.chosen.clear();
    this.chosen.addAll(set);
    chosenChanged();
    this.selectedIndex = index;
    this.anchor = index;
    // Every built cell may now show a different item, so all are rebuilt at the next arrange.
    this.rowsStale = true;
    invalidateLayout();
    // Item lists are compared as well as indexes, since unchanged indexes can now hold different
    // items; the multi report goes out before the single one.
    if (!beforeSet.equals(List.copyOf(this.chosen))
        || !beforeItems.equals(selectedItems())) {
      manyChanged(beforeSet);
    }
    if (index != beforeIndex
        || !selected().equals(before)) {
      selectionChanged(beforeIndex);
    }
  }

  @Override
  public ListView<T> refresh() {
    cancelEdits();
    this.rowsStale = true;
    invalidateLayout();
    return this;
  }

  Collection<Component<?>> builtRows() {
    return this.rows.values();
  }

  @Override
  public ListView<T> refresh(T item) {
    var key = this.keyFunction.apply(item);
    var dropped = false;
    // A stale map is rebuilt whole at the next arrange, and its indexes may be past the items.
    if (this.rowsStale) return this;
    var it = this.rows.entrySet().iterator();
    while (it.hasNext()) {
      var entry = it.next();
      if (!Objects.equals(key, this.keyFunction.apply(this.items.get(entry.getKey())))) continue;
      // Only the pinned row can hold an editor; if cancelling unpins it, the scan restarts because
      // the map may have changed under the iterator.
      if (entry.getKey() == this.pinnedRow) {
        // The pinned row may hold an editor: settle the edits and refresh again if that unpinned it.
        int row = entry.getKey();
        cancelEdits();
        if (this.pinnedRow != row) return refresh(item);
      }
      it.remove();
      removeChild(entry.getValue());
      dropped = true;
    }
    if (dropped) {
      invalidateLayout();
    }
    return this;
  }

  @Override
  public ListView<T> setCellFactory(Function<? super T, ? extends Component<?>> cellFactory) {
    // A new factory means every built cell is out of date, hence the full refresh.
    this.cellFactory = requireNonNull(cellFactory, "cellFactory");
    return refresh();
  }

  @Override
  public ListView<T> setKeyFunction(Function<? super T, ?> keyFunction) {
    // Takes effect at the next key lookup; built cells and the selection are left as they are.
    this.keyFunction = requireNonNull(keyFunction, "keyFunction");
    return this;
  }

  public ListView<T> setTypeAhead(Function<? super T, ?> name) {
    // Clears any half-typed prefix so it is not matched against names from the old function.
    this.typeAheadName = name;
    this.typeAhead.reset();
    return this;
  }

  @Override
  public ListView<T> setCellEditor(CellEditor<T> editor) {
    this.cellEditor = editor;
    return this;
  }

  /** Whether a cell is being edited right now. */
  public boolean isEditing() {
    return this.session.isEditing();
  }

  @Override
  public ListView<T> cancelEdit() {
    this.session.cancel();
    return this;
  }

  /**
   * From here on, edits and cancels go through the route rather than the local session.
   */
  void routeEdits(ListViewImpl.EditRoute route) {
    this.editRoute = requireNonNull(route, "route");
  }

  /** Settle an in-progress edit, through the edit route when there is one. */
  private void cancelEdits() {
    if (this.editRoute != null) this.editRoute.cancel();
    else this.session.cancel();
  }

  /** Begin editing a row; false when that row cannot be edited right now. */
  private boolean startEdit(int row, float x, int codePoint, Modifiers modifiers) {
    // Returns true as soon as the edit request is made; the editor itself appears only when the
    // request's callback runs beginEdit.
    if (row < 0 || row >= this.items.size()) return false;
    if (this.editRoute != null) return this.editRoute.edit(row, x, codePoint, modifiers);
    var editor = this.cellEditor;
    if (editor == null) return false;
    var item = this.items.get(row);
    request(EDIT_CELL, item, approved -> beginEdit(editor, row, item, codePoint, modifiers));
    return true;
  }

  private void beginEdit(CellEditor<T> editor, int row, T item, int codePoint, Modifiers modifiers) {
    // rowFor may scroll and lay out to build the row; when the row still has no cell the edit does
    // not start.
    if (rowFor(row) == null) return;
    // The session is given a commit that reports CELL_EDITED with the new value and the item, a
    // teardown that drops the row, and a way to give focus back to the list.
    var component = this.session.begin(
        editor,
        item,
        value -> report(CELL_EDITED, value, item),
        () -> dropRow(row),
        this::requestFocus);
    // The editor takes the row's place in both the map and the children, and pinning keeps it
    // built if the row scrolls away.
    var old = this.rows.remove(row);
    if (old != null) {
      removeChild(old);
    }
    this.rows.put(row, component);
    addContent(component);
    this.pinnedRow = row;
    invalidateLayout();
    // Focus goes to the editor last, after it has been added and layout invalidated; the typed
    // code point and modifiers are passed on.
    this.session.focus(codePoint, modifiers);
  }

  /**
   * The built cell of a row. When it is not built yet, the row is pinned and scrolled to and the
   * layout runs once; null when the row is still not built after that.
   */
  Component<?> rowFor(int row) {
    // When the cell is missing, the row is pinned and revealed and the host root lays out at once;
    // if that still leaves no cell, the earlier pin comes back.
    if (this.rowsStale || !this.rows.containsKey(row)) {
      var pinned = this.pinnedRow;
      this.pinnedRow = row;
      scrollToIndex(row);
      var root = hostRoot();
      if (root != null && isAttached()) root.layout();
      if (this.rowsStale || !this.rows.containsKey(row)) {
        this.pinnedRow = pinned;
        return null;
      }
    }
    return this.rows.get(row);
  }

  /** Keeps a row's cell built even while the row is scrolled out of view. */
  void pin(int row) {
    // Only one row can be pinned; a new pin replaces the old.
    this.pinnedRow = row;
  }

  /** Drops a row's built cell; an edit's own teardown. */
  void dropRow(int row) {
    // Clears the pin only when it is this row's, so another pinned row is left alone.
    var component = this.rows.remove(row);
    if (component != null) removeChild(component);
    if (this.pinnedRow == row) this.pinnedRow = -1;
    invalidateLayout();
  }

  public float rowHeight() {
    return this.rowHeight;
  }

  @Override
  public ListView<T> setRowHeight(float height) {
    // The negated comparison also rejects NaN; each change rebuilds every cell.
    if (!(height > 0) || Float.isInfinite(height))
      throw new IllegalArgumentException("Row height must be finite and greater than 0: " + height);
    this.rowHeight = height;
    return refresh();
  }

  public float rowSpacing() {
    return this.rowSpacing;
  }

  @Override
  public ListView<T> setRowSpacing(float spacing) {
    // Zero is allowed; NaN and infinities are rejected.
    if (!(spacing >= 0) || Float.isInfinite(spacing))
      throw new IllegalArgumentException("Row spacing must be finite and not negative: " + spacing);
    this.rowSpacing = spacing;
    return refresh();
  }

  public int selectedIndex() {
    return this.selectedIndex;
  }

  public Optional<T> selected() {
    // A null item at the current index gives an empty Optional, the same as no selection.
    return this.selectedIndex < 0 ? Optional.empty() : Optional.ofNullable(this.items.get(this.selectedIndex));
  }

  @Override
  public ListView<T> select(int index) {
    // -1 clears the selection; any other out-of-range index, other negatives included, throws.
    if (index != -1) Objects.checkIndex(index, this.items.size());
    setSelection(index < 0 ? List.of() : List.of(index), index);
    this.anchor = index;
    if (index >= 0) {
      scrollToIndex(index);
    }
    return this;
  }

  public SelectionMode selectionMode() {
    return this.mode;
  }

  @Override
  public ListView<T> setSelectionMode(SelectionMode mode) {
    this.mode = requireNonNull(mode, "mode");
    // Switching to MULTIPLE keeps the chosen set; switching to SINGLE with more than one row
    // chosen trims it.
    if (mode == SelectionMode.SINGLE && this.chosen.size() > 1) {
      // Down-switching keeps only the current row, or nothing when there is none.
      setSelection(this.selectedIndex < 0 ? List.of() : List.of(this.selectedIndex), this.selectedIndex);
    }
    return this;
  }

  public List<Integer> selectedIndexes() {
    // Ascending order, from the sorted set.
    return List.copyOf(this.chosen);
  }

  public List<T> selectedItems() {
    var selected = new ArrayList<T>(this.chosen.size());
    for (var index : this.chosen) {
      selected.add(this.items.get(index));
    }
    return selected;
  }

  @Override
  public ListView<T> selectIndexes(Collection<Integer> indexes) {
    // Duplicates collapse; a null element or an out-of-range index throws before any state
    // changes.
    var set = new TreeSet<Integer>();
    for (var index : indexes) {
      set.add(Objects.checkIndex(requireNonNull(index, "index"), this.items.size()));
    }
    if (this.mode == SelectionMode.SINGLE && set.size() > 1) {
      throw new IllegalArgumentException("A list in SINGLE mode selects at most one row: " + set);
    }
    // The current row stays when it is still chosen; otherwise the highest chosen row takes over,
    // or -1 for an empty set.
    var current = currentFor(set, this.selectedIndex);
    setSelection(set, current);
    this.anchor = current;
    return this;
  }

  @Override
  public ListView<T> selectItems(Collection<? extends T> items) {
    // Items are found by key; items that are null or have no matching key are skipped without
    // error.
    var rows = Items.firstIndexes(this.items, this.keyFunction);
    var indexes = new ArrayList<Integer>(items.size());
    for (var item : items) {
      var index = item == null ? null : rows.get(this.keyFunction.apply(item));
      if (index != null) indexes.add(index);
    }
    return selectIndexes(indexes);
  }

  @Override
  public ListView<T> selectAll() {
    // SINGLE mode or an empty list leaves the selection as it is.
    if (this.mode == SelectionMode.MULTIPLE && !this.items.isEmpty()) {
      var all = new ArrayList<Integer>(this.items.size());
      for (var i = 0; i < this.items.size(); i++) all.add(i);
      selectIndexes(all);
    }
    return this;
  }

  /** Settles on a row inside the chosen set: the wanted one when chosen, else the last of the set. */
  private int currentFor(Collection<Integer> set, int wanted) {
    // With set {2, 5, 7}: wanted 5 gives 5, wanted 3 gives 7, and an empty set gives -1.
    if (set.contains(wanted)) return wanted;
    var last = -1;
    for (var index : set) last = Math.max(last, index);
    return last;
  }

  /** Rebuilds the membership bits from the chosen set. */
  private void chosenChanged() {
    // Must run after every change to chosen, because painting and drag logic read the bits, not
    // the set.
    this.chosenBits.clear();
    for (var index : this.chosen) this.chosenBits.set(index);
  }

  /**
   * Applies a selection directly without a request, then reports the set change before the
   * current-row change, each only when it differs.
   */
  private void setSelection(Collection<Integer> set, int current) {
    var before = List.copyOf(this.chosen);
    var previous = this.selectedIndex;
    this.chosen.clear();
    this.chosen.addAll(set);
    chosenChanged();
    this.selectedIndex = current;
    if (!before.equals(List.copyOf(this.chosen))) {
      manyChanged(before);
    }
    if (current != previous) {
      selectionChanged(previous);
    }
  }

  /**
   * The answer to a multi-select request; null changes nothing, out-of-range indexes are dropped,
   * and the wanted row becomes current only if it survived.
   */
  void applyMany(List<Integer> indexes, int wanted) {
    if (indexes == null) return;
    var set = new TreeSet<Integer>();
    for (var index : indexes) {
      if (Items.isIndex(index, this.items.size())) set.add(index);
    }
    var current = currentFor(set, wanted);
    setSelection(set, current);
    if (current >= 0) {
      scrollToIndex(current);
    }
  }

  private void userSelectMany(Collection<Integer> set, int current) {
    // Sorting first makes the comparison with chosen independent of input order and duplicates.
    var wanted = List.copyOf(new TreeSet<>(set));
    if (wanted.equals(List.copyOf(this.chosen))
        && current == this.selectedIndex) {
      // An unchanged selection still brings the current row on screen, with no request sent.
      if (current >= 0)
        scrollToIndex(current);
      return;
    }
    if (this.selectManyRoute != null) {
      this.selectManyRoute.request(wanted, current);
    } else {
      request(SELECT_MANY, wanted, indexes -> applyMany(indexes, current));
    }
  }

  /** The conventional multi-select modifier for this platform, with a headless fallback. */
  private Modifier shortcutModifier() {
    // Without a host root the shortcut modifier falls back to Control.
    return hostRoot() == null ? Modifier.CONTROL : hostRoot().shortcutModifier();
  }

  /**
   * Turns one pick into a whole wanted set; single means a single click, the only case that can
   * deselect.
   */
  private void userPick(int index, boolean control, boolean shift, boolean single) {
    if (shift) {
      // A range from the anchor, or from the picked row when there is no anchor.
      var from = this.anchor >= 0 ? this.anchor : index;
      var range = new ArrayList<Integer>();
      for (var i = Math.min(from, index); i <= Math.max(from, index); i++) range.add(i);
      this.anchor = from;
      userSelectMany(range, index);
    } else if (control) {
      // Control toggles one row; on removal the current row stays if still chosen, else the
      // highest chosen row becomes current.
      var set = new TreeSet<Integer>(this.chosen);
      var added = set.add(index);
      if (!added) {
        set.remove(index);
      }
      this.anchor = index;
      userSelectMany(set, added ? index : currentFor(set, this.selectedIndex));
    } else if (single && this.deselectable && this.chosen.equals(Set.of(index))) {
      this.anchor = -1;
      userSelectMany(List.of(), -1);
    } else {
      this.anchor = index;
      userSelectMany(List.of(index), index);
    }
  }

  @Override
  public ListView<T> selectItem(T item) {
    // Goes through select, so the index check and scroll-to-row of select apply.
    return select(Items.indexOf(this.items, this.keyFunction, item));
  }

  public boolean isDeselectable() {
    return this.deselectable;
  }

  @Override
  public ListView<T> setDeselectable(boolean deselectable) {
    this.deselectable = deselectable;
    return this;
  }

  public boolean hasRowBackgrounds() {
    return this.rowBackgrounds;
  }

  public ListView<T> setRowBackgrounds(boolean rowBackgrounds) {
    // Only painting changes, so a repaint is enough and no layout runs.
    this.rowBackgrounds = rowBackgrounds;
    repaint();
    return this;
  }

  @Override
  public ListView<T> setActivateOnClick(boolean onClick) {
    this.activateOnClick = onClick;
    return this;
  }

  public Text placeholder() {
    return this.placeholder;
  }

  @Override
  public ListView<T> setPlaceholder(Text placeholder) {
    this.placeholder = requireNonNull(placeholder, "placeholder");
    // The placeholder line is built in measure, so a layout pass is needed to show the new text.
    invalidateLayout();
    return this;
  }

  public float scrollY() {
    return this.scrollY;
  }

  @Override
  public ListView<T> setScrollY(float scrollY) {
    // Any running glide stops first so it cannot pull the view back; the value is clamped by
    // scrollTo.
    if (Float.isNaN(scrollY)) {
      throw new IllegalArgumentException("A scroll offset must not be NaN");
    }
    this.glide.stop();
    scrollTo(scrollY);
    return this;
  }

  public boolean isDragScroll() {
    return this.dragScroll;
  }

  @Override
  public ListView<T> setDragScroll(boolean dragScroll) {
    this.dragScroll = dragScroll;
    return this;
  }

  @Override
  protected boolean onEdgeScroll(float x, float y) {
    // Only a point horizontally inside the shown viewport can edge-scroll; the step size comes
    // from EdgeScroll using the row step and the current offset limits.
    if (!this.dragScroll || !this.arranged
        || !(x >= this.shownViewport.x() && x < this.shownViewport.right())) return false;
    var step = EdgeScroll.step(y, this.viewport.y(), this.viewport.bottom(), step(), this.scrollY, this.maxScrollY);
    if (step == 0) return false;
    // An edge scroll stops any running glide and moves the view directly.
    this.glide.stop();
    return scrollTo(this.scrollY + step);
  }

  @Override
  public ListView<T> scrollToIndex(int index) {
    Objects.checkIndex(index, this.items.size());
    this.reveal = index;
    invalidateArrangement();
    return this;
  }

  /**
   * The route, when set, replaces the SELECTED report.
   */
  private void selectionChanged(int previous) {
    if (this.selectedRoute != null) {
      this.selectedRoute.selected(this.selectedIndex, previous);
    } else {
      report(SELECTED, this.selectedIndex, previous);
    }
  }

  /**
   * Reports the chosen rows now and before, through the route when set.
   */
  private void manyChanged(List<Integer> previous) {
    var now = List.copyOf(this.chosen);
    if (this.selectedManyRoute != null) {
      this.selectedManyRoute.selected(now, previous);
    } else {
      report(SELECTED_MANY, now, previous);
    }
  }

  void routeMany(ListViewImpl.ManyRequest select, ListViewImpl.ManyReport selected) {
    this.selectManyRoute = requireNonNull(select, "select");
    this.selectedManyRoute = requireNonNull(selected, "selected");
  }

  public void route(IntConsumer select, IntConsumer activate, ListViewImpl.SelectionReport selected) {
    this.selectRoute = requireNonNull(select, "select");
    this.activateRoute = requireNonNull(activate, "activate");
    this.selectedRoute = requireNonNull(selected, "selected");
  }

  /** The select action, validated at commit. */
  public void applySelect(Integer index) {
    // The answer may come back after the items changed, so the index is checked again; -1 passes
    // and clears.
    if (Items.isIndexOrNone(index, this.items.size())) {
      select(index);
    }
  }

  /** The activate action, validated at commit; it reports but does not move the selection. */
  private void applyActivate(Integer index) {
    // Indexes past the current items are ignored.
    if (Items.isIndex(index, this.items.size())) {
      report(ACTIVATED, index, index);
    }
  }

  /**
   * Routed or requested; the selection moves only when the route or the request callback applies
   * it.
   */
  private void userSelect(int index) {
    if (this.selectRoute != null) {
      this.selectRoute.accept(index);
    } else {
      request(SELECT, index, this::applySelect);
    }
  }

  private void userActivate(int index) {
    if (this.activateRoute != null) {
      this.activateRoute.accept(index);
    } else {
      request(ACTIVATE, index, this::applyActivate);
    }
  }

  private void keySelect(int index) {
    // A key move onto the current row sends no request and only scrolls it into view.
    if (index == this.selectedIndex) {
      scrollToIndex(index); // re-selecting needs no round trip; just bring the row on screen
    } else {
      userSelect(index);
    }
  }

  void keyMove(int index, boolean shift) {
    // In MULTIPLE mode arrow keys act like plain picks, and like Shift picks while Shift is held.
    if (this.mode == SelectionMode.MULTIPLE) {
      userPick(index, false, shift, false);
    } else {
      keySelect(index);
    }
  }

  private boolean scrollTo(float scrollY) {
    // Clamps to 0 and, once arranged, to the content end; returns true only when the offset
    // actually moved, after invalidating arrangement.
    var max = this.arranged ? Math.max(0, totalHeight() - this.viewport.height()) : Float.MAX_VALUE;
    var next = Math.max(0, Math.min(scrollY, max));
    if (next == this.scrollY) return false;
    this.scrollY = next;
    invalidateArrangement();
    return true;
  }

  private boolean glideTo(float scrollY) {
    var max = this.arranged ? Math.max(0, totalHeight() - this.viewport.height()) : Float.MAX_VALUE;
    var next = Math.max(0, Math.min(scrollY, max));
    // Compares with where the glide is heading, not where the view is, so fast wheel events keep
    // extending one glide instead of restarting from the current offset.
    if (next == this.glide.destination(this.scrollY)) return false;
    this.glide.move(motionAnimator(), this.smoothMillis, this.scrollY, next);
    return true;
  }

  /** The distance between two row origins. */
  private float step() {
    // With rowHeight 20 and rowSpacing 4 the step is 24.
    return this.rowHeight + this.rowSpacing;
  }

  private float totalHeight() {
    // Three rows of 20 with spacing 4 and no padding measure 3 * 20 + 2 * 4 = 68; an empty list is
    // 0, padding included.
    var count = this.items.size();
    return count == 0
           ? 0
           : count * this.rowHeight + (count - 1) * this.rowSpacing + this.padding.top() + this.padding.bottom();
  }

  float rowWidthFor(Rect bounds) {
    // Subtracts the gutter only when the content is taller than the inner height, matching the bar
    // test in arrange.
    var inner = bounds.shrink(border().widths());
    return Math.max(0, inner.width() - (totalHeight() > inner.height() ? ListViewImpl.GUTTER : 0));
  }

  /** Presents the list framed, padded and width-capped, for use as a select's options panel. */
  public ListViewImpl<T> standalone() {
    // Padding is read from the theme only when this flag is set at onApplyTheme, and edges and
    // column layout follow it at every arrange.
    this.standalone = true;
    invalidateLayout();
    return this;
  }

  /** The row under a y coordinate, or -1 when the point is in no row. */
  private int rowAt(float y) {
    // Uses the rounded offset, as arrange does, so hits line up with painted rows.
    if (!this.viewport.contains(this.viewport.x(), y)) return -1;
    var along = y - this.viewport.y() + Math.round(this.scrollY) - this.padding.top();
    if (along < 0) return -1;
    // With viewport y 10, scrollY 30 and step 24 (row 20, spacing 4): y 45 gives along 65, row 2,
    // 17 into it; y 50 gives along 70, 22 into row 2, past its 20 pixels, so -1.
    var index = (int) Math.floor(along / step());
    if (index < 0 || index >= this.items.size()
        || along - index * step() >= this.rowHeight) return -1;
    return index;
  }

  @Override
  protected Set<String> requiredStyleKeys() {
    return REQUIRED;
  }

  @Override
  protected void onApplyTheme(Theme theme) {
    // Missing keys fall back in a chain: hovered row to plain row, unfocused selection to
    // selection, drop line to selection fill, hovered thumb to thumb.
    this.background = theme.paintOr("list.background", Paint.NONE);
    this.row = theme.paintOr("list.row", Paint.NONE);
    this.rowHovered = theme.paintOr("list.row.hovered", this.row);
    this.rowSelected = theme.paintOr("list.row.selected", Paint.NONE);
    this.rowSelectedUnfocused = theme.paintOr("list.row.selected.unfocused", this.rowSelected);
    this.ring = theme.paintOr("list.row.ring", Paint.NONE);
    this.drop = theme.paintOr("list.drop", this.rowSelected);
    this.ringUnfocused = theme.paintOr("list.row.ring.unfocused", Paint.NONE);
    this.edge = theme.paintOr("list.edge", Paint.NONE);
    this.edgeOuter = theme.paintOr("list.edge.outer", Paint.NONE);
    // Metrics are floored at 0, so a negative theme value acts as 0.
    this.rowLimit = Math.max(0, theme.metricOr("list.row.width", 0f));
    this.padding = this.standalone ? theme.insetsOr("list.padding", Insets.NONE) : Insets.NONE;
    this.barGap = Math.max(0, theme.metricOr("list.bar.gap", 2f));
    this.scrollRows = Math.max(0, theme.metricOr("list.scroll.rows", 1f));
    this.thumb = theme.paintOr("scroll.thumb", Paint.NONE);
    this.thumbHovered = theme.paintOr("scroll.thumb.hovered", this.thumb);
    this.track = theme.paintOr("scroll.track", Paint.NONE);

    this.smoothMillis = Motion.millis(theme, "scroll.smooth");

    this.placeholderStyle = theme.textStyleOr("list.placeholder", TextStyle.DEFAULT);
    // The type-ahead reads its own settings from the same theme.
    this.typeAhead.applyTheme(theme);
  }

  @Override
  protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
    // The placeholder is laid out here, so changing it needs layout, not just a repaint.
    this.placeholderLine = this.placeholder.isEmpty()
                           ? TextLine.EMPTY
                           : TextLine.of(this.placeholder, this.placeholderStyle, context.text());
    var insetWidth = border().widths().horizontal();
    var insetHeight = border().widths().vertical();
    var total = totalHeight();
    // Whether the bar will show is known up front (rows have uniform height and the height is
    // bounded), so children are measured against the width left beside the bar.
    var overflow = !Float.isInfinite(availableHeight) && total > availableHeight - insetHeight;
    var gutter = overflow ? GUTTER : 0;
    var cellWidth = availableWidth - insetWidth - gutter;
    var widest = 0f;
    for (var cell : childList()) {
      // Cells are measured with the fixed row height and the width beside the gutter; only the
      // widest matters.
      widest = Math.max(widest, context.measure(cell, cellWidth, this.rowHeight).width());
    }
    // Never narrower than MIN_WIDTH, even when there are no cells.
    var width = Math.max(MIN_WIDTH, widest + insetWidth + gutter);
    var height = total + insetHeight;
    // The height is the full content height, capped by a bounded available height.
    return new Size(width, Float.isInfinite(availableHeight) ? height : Math.min(height, availableHeight));
  }

  @Override
  protected void arrange(ArrangeContext context, Rect bounds) {
    // Lays out the visible rows and the bar; it must run before painting or input hit tests use
    // the viewport and paint arrays.
    var inner = bounds.shrink(border().widths());
    var total = totalHeight();
    this.barShown = total > inner.height();
    // Framed mode with a row width cap narrower than the list lays the rows out as a centred
    // column with the bar beside it; otherwise the rows take the full width left of the bar.
    var column = this.standalone && this.rowLimit > 0 && this.rowLimit < inner.width();
    this.viewport = new Rect(
        inner.x(),
        inner.y(),
        Math.max(0, inner.width() - (this.barShown && !column ? GUTTER : 0)),
        inner.height());
    this.maxScrollY = Math.max(0, total - this.viewport.height());

    // A pending reveal scrolls just enough to show its row, gliding when an animator and a smooth
    // duration are available and jumping otherwise.
    if (this.reveal >= 0 && this.reveal < this.items.size()) {
      var aim = this.glide.destination(this.scrollY);
      // With rows of 20, no spacing, viewport 100, aim 0 and reveal 7: top is 140, its bottom 160
      // passes 100, so the target is 160 - 100 = 60.
      var top = this.padding.top() + this.reveal * step();
      var target = aim;
      if (top < aim) {
        target = top;
      } else if (top + this.rowHeight > aim + this.viewport.height()) {
        target = top + this.rowHeight - this.viewport.height();
      }
      target = Math.max(0, Math.min(target, this.maxScrollY));
      var animator = motionAnimator();
      // Glides only after the first arrange and with an animator and a positive duration;
      // otherwise it stops any glide and jumps.
      if (target != aim && this.arranged && animator != null && this.smoothMillis > 0) {
        this.glide.move(animator, this.smoothMillis, this.scrollY, target);
      } else if (target != aim) {
        this.glide.stop();
        this.scrollY = target;
      }
    }
    // Cleared even when the index was out of range for the current items.
    this.reveal = -1;
    // Clamping here also corrects an offset set before the first arrange or left past the end
    // after items shrank.
    this.scrollY = Math.max(0, Math.min(this.scrollY, this.maxScrollY));
    this.arranged = true;

    this.rowWidth = column ? this.rowLimit : this.viewport.width();
    this.rowX = column ? Caption.center(this.viewport.x(), this.viewport.width(), this.rowWidth) : this.viewport.x();
    // Stale rows are dropped and rebuilt from scratch.
    if (this.rowsStale) {
      // Cleared before rebuilding, so the new cells built below count as fresh.
      this.rowsStale = false;
      this.rows.clear();
      clearChildren();
    }

    // Only the rows in view are built; the visible range comes from division, and every new cell
    // is measured before it is arranged.
    int first;
    int last;
    // Nothing is built for an empty list or a zero-height viewport; first 0 and last -1 make the
    // loop below run zero times.
    if (this.items.isEmpty() || this.viewport.height() <= 0) {
      first = 0;
      last = -1;
    } else {
      var from = this.scrollY - this.padding.top();
      first = Math.max(0, (int) Math.floor(from / step()));
      // With scrollY 30, no padding, step 24 and viewport 100: first is floor(30 / 24) = 1, last
      // is floor(130 / 24) = 5.
      last = Math.min(this.items.size() - 1, (int) Math.floor((from + this.viewport.height()) / step()));
    }
    var it = this.rows.entrySet().iterator();
    while (it.hasNext()) {
      var entry = it.next();
      // Cells outside the range are removed from the map and the children, except the pinned
      // row's.
      if ((entry.getKey() >= first && entry.getKey() <= last) || entry.getKey() == this.pinnedRow) continue;
      it.remove();
      removeChild(entry.getValue());
    }
    // Rounded so rows land on whole pixels; rowAt and gapAt round the same way.
    var offset = Math.round(this.scrollY);
    // A pinned row out of view stays built and is arranged at its own place.
    Component<?> pinned = null;
    // A pinned row in view is handled by the loop below; only one out of view is placed here, off
    // the visible rows.
    if (this.pinnedRow >= 0 && this.pinnedRow < this.items.size()
        && (this.pinnedRow < first || this.pinnedRow > last)) {
      pinned = this.rows.get(this.pinnedRow);
      if (pinned == null) {
        pinned = this.cellFactory.apply(this.items.get(this.pinnedRow));
        this.rows.put(this.pinnedRow, pinned);
        addContent(pinned);
        context.measure(pinned, this.rowWidth, this.rowHeight);
      }
    }
    if (pinned != null) {
      context.arrange(pinned, new Rect(
          this.rowX, this.viewport.y() + this.padding.top() + this.pinnedRow * step() - offset,
          this.rowWidth, this.rowHeight));
    }
    var count = Math.max(0, last - first + 1);
    // The paint arrays grow to fit the range and are not shrunk.
    if (this.paintRect.length < count) {
      this.paintIndex = new int[count];
      this.paintRect = new Rect[count];
      this.paintCell = new Component<?>[count];
      this.paintRing = new Rect[count][];
    }
    this.paintCount = 0;
    for (var i = first; i <= last; i++) {
      var cell = this.rows.get(i);
      if (cell == null) {
        cell = this.cellFactory.apply(this.items.get(i));
        this.rows.put(i, cell);
        addContent(cell);
        // A fresh cell is measured once at row size before its first arrange.
        context.measure(cell, this.rowWidth, this.rowHeight);
      }
      var rect = new Rect(this.rowX, this.viewport.y() + this.padding.top() + i * step() - offset, this.rowWidth, this.rowHeight);
      context.arrange(cell, rect);
      this.paintIndex[this.paintCount] = i;
      this.paintCell[this.paintCount] = cell;
      this.paintRect[this.paintCount] = flow(rect);
      // The ring shape is cleared because the row rectangle may have moved; drawRows rebuilds it
      // on demand.
      this.paintRing[this.paintCount] = null;
      this.paintCount++;
    }

    // The bar is 6 pixels wide: beside the column plus barGap in column mode, otherwise against
    // the inner right edge.
    var barX = column ? this.rowX + this.rowWidth + this.barGap : inner.right() - 6;
    this.bar.update(
        flow(new Rect(barX, inner.y(), 6, inner.height())),
        this.viewport.height(),
        Math.max(total, this.viewport.height()));
    this.shownViewport = flow(this.viewport);
    this.rowClip = column ? flow(new Rect(this.rowX, this.viewport.y(), this.rowWidth, this.viewport.height()))
                          : this.shownViewport;
    this.thumbRect = this.bar.thumb(this.scrollY, this.maxScrollY);

    // Framed mode: one-pixel inner and outer lines above and below the bounds.
    this.edges = this.standalone
                 ? new Rect[]{new Rect(bounds.x(), bounds.y() - 1, bounds.width(), 1),
                              new Rect(bounds.x(), bounds.bottom(), bounds.width(), 1),
                              new Rect(bounds.x(), bounds.y() - 2, bounds.width(), 1),
                              new Rect(bounds.x(), bounds.bottom() + 1, bounds.width(), 1)}
                 : new Rect[0];
  }

  @Override
  protected Rect childClip() {
    return this.rowClip;
  }

  @Override
  protected void paint(Painter painter, Rect bounds) {
    // Four edges exist only in standalone mode, so this paints nothing otherwise.
    if (this.edges.length == 4) {
      this.edge.paint(painter, this.edges[0]);
      this.edge.paint(painter, this.edges[1]);
      this.edgeOuter.paint(painter, this.edges[2]);
      this.edgeOuter.paint(painter, this.edges[3]);
    }
    this.background.paint(painter, bounds);
    // An empty list paints only its placeholder, centred in the bounds, and skips the row pass.
    if (this.items.isEmpty()) {
      // An empty list shows its placeholder centred.
      var line = this.placeholderLine;
      if (!line.isEmpty()) {
        line.draw(
            painter,
            bounds.x() + (bounds.width() - line.width()) * 0.5f,
            bounds.y() + (bounds.height() - line.height()) * 0.5f);
      }
      return;
    }
    // Rows paint in one callback clipped to the shown viewport.
    this.painter = painter;
    try {
      painter.clipped(this.shownViewport, this.drawRows);
    } finally {
      this.painter = null;
    }
  }

  /** The visible rows, painted in one clipped session. */
  private void drawRows() {
    // The hover row is worked out once per pass from the last pointer y, and is -1 while the
    // pointer is outside.
    var hoveredRow = isHoverWithin() ? rowAt(this.pointerY) : -1;
    var focused = isFocused();
    for (var i = 0; i < this.paintCount; i++) {
      var index = this.paintIndex[i];
      var rect = this.paintRect[i];
      var cell = nodeOf(this.paintCell[i]);
      // Style states are updated for every slot each pass, also when row backgrounds are off.
      cell.setStyleState("selected", this.chosenBits.get(index));
      cell.setStyleState("row_hovered", index == hoveredRow);
      if (!this.rowBackgrounds) continue;
      if (this.chosenBits.get(index)) {
        (focused ? this.rowSelected : this.rowSelectedUnfocused).paint(this.painter, rect);
        // The ring paint depends on whether focus is shown, while the fill depends on whether the
        // list has focus.
        var edge = isFocusVisible() ? this.ring : this.ringUnfocused;
        if (edge != Paint.NONE) {
          // The ring shape is built at most once per arrange for each slot and reused on later
          // repaints.
          if (this.paintRing[i] == null) this.paintRing[i] = Shapes.ring(rect);
          Shapes.paint(this.painter, edge, this.paintRing[i]);
        }
      } else {
        (index == hoveredRow ? this.rowHovered : this.row).paint(this.painter, rect);
      }
    }
  }

  @Override
  protected void paintOverChildren(Painter painter, Rect bounds) {
    // The drop line is clipped to the viewport and painted under the bar.
    if (this.dropMark != null && isHoverWithin()) {
      this.painter = painter;
      try {
        painter.clipped(this.shownViewport, this.drawDrop);
      } finally {
        this.painter = null;
      }
    }
    // Track and thumb paint last, over the cells and the drop line.
    if (this.barShown) {
      this.track.paint(painter, this.bar.track());
      (this.thumbDrag.isDragging() ? this.thumbHovered : this.thumb).paint(painter, this.thumbRect);
    }
  }

  @Override
  protected void onPointerMove(PointerEvent event) {
    this.pointerY = event.y();
  }

  @Override
  protected void onPointerPress(PointerButtonEvent event) {
    this.pointerY = event.y();
    // Releasing first clears any earlier thumb grab before this press is looked at.
    this.thumbDrag.release();
    // Only the primary button picks rows.
    if (event.button() != MouseButton.LEFT) return;
    if (this.barShown) {
      // A page is the viewport less one row, but never less than one row; viewport 100 with step
      // 24 gives 76.
      var page = Math.max(step(), this.viewport.height()
                                  - step());
      // NaN means the press was not on the bar, and the press falls through to row picking.
      var next = this.thumbDrag.press(event.x(), event.y(), this.scrollY, this.maxScrollY, page);
      if (!Float.isNaN(next)) {
        this.glide.stop(); // a grab settles the view where it lands, no catching up behind the hand
        scrollTo(next);
        event.consume();
        return;
      }
    }
    var index = rowAt(event.y());
    if (index < 0) return;
    // Each press starts without a pending pick; only the branch below can set one.
    this.pendingPick = -1;
    var adds = event.modifiers()
        .has(shortcutModifier());
    // A plain single press on a row of a chosen group of two or more, in MULTIPLE mode with
    // dragging enabled, puts off the pick to release so the group can be dragged.
    if (this.mode == SelectionMode.MULTIPLE
        && this.dragTransfer != null && event.clicks() == 1
        && !adds && !event.modifiers().shift()
        && this.chosenBits.get(index) && this.chosen.size() > 1) {
      // Pressing a row of an already chosen group keeps the group: take it at release unless
      // the press turns into a drag (which drags the whole group).
      this.pendingPick = index;
    } else if (this.mode == SelectionMode.MULTIPLE) {
      userPick(index, adds, event.modifiers().shift(), event.clicks() == 1);
    } else if (this.deselectable && index == this.selectedIndex && event.clicks() == 1) {
      userSelect(-1);
    } else if (index != this.selectedIndex) {
      userSelect(index);
    }
    // A double click edits the row - unless clicks activate instead, or the row cannot be
    // edited, in which case it activates the row.
    if (event.clicks() == 2 && !this.activateOnClick && !startEdit(index, event.x(), -1, event.modifiers())) userActivate(index);
    event.consume();
  }

  @Override
  protected void onClick(PointerButtonEvent event) {
    // Activation on click covers the left button only and needs a row under the pointer.
    if (this.activateOnClick && event.button() == MouseButton.LEFT) {
      var index = rowAt(event.y());
      if (index >= 0) {
        userActivate(index);
        event.consume();
      }
    }
  }

  @Override
  protected void onDragStart(DragEvent event) {
    // A press that turns into a drag picks nothing at release.
    this.pendingPick = -1;
    // A thumb drag consumes the event, which stops a row drag from starting.
    onDrag(event);
    if (event.isHandled() || this.dragTransfer == null
        || event.button() != MouseButton.LEFT) return;
    var pressed = rowAt(event.startY());
    if (pressed < 0) return;
    // Dragging a row of the group carries the whole group, in order; a lone drag a lone row.
    var rows = this.chosenBits.get(pressed) ? List.copyOf(this.chosen) : List.of(pressed);
    var dragged = new ArrayList<T>(rows.size());
    for (var row : rows) dragged.add(this.items.get(row));
    var transfer = this.dragTransfer.apply(List.copyOf(dragged));
    // A null or empty transfer starts no drag, and draggedRows stays unset.
    if (transfer == null || transfer.isEmpty()) return;
    // The drag image is a fresh cell for the first carried row, sized like a row.
    var first = dragged.getFirst();
    var width = this.rowWidth;
    var height = this.rowHeight;
    var cells = this.cellFactory;
    this.draggedRows = rows;
    // The drag image is built from values captured here, so later changes to the list do not alter
    // it.
    event.startTransfer(transfer, EnumSet.of(DropEffect.MOVE, DropEffect.COPY), factory -> {
      var image = cells.apply(first);
      image.setSize(width, height);
      image.setOpacity(0.75f);
      return image;
    });
  }

  @Override
  protected void onDragOver(TransferEvent event) {
    // The list dropping onto itself: a move, shown as a line between rows.
    if (this.draggedRows == null || event.source().orElse(null) != this
        || !event.allowed().contains(DropEffect.MOVE)) return;
    var gap = gapAt(event.y());
    // The mark is rebuilt only when the gap changes, which limits repaints while the pointer moves
    // inside one gap.
    if (gap != this.dropGap) {
      this.dropGap = gap;
      // The two-pixel line is centred in the spacing above row gap; with viewport y 0, no padding
      // or scroll, step 24 and spacing 4, gap 2 gives y 48 - 2 - 1 = 45.
      var y = this.viewport.y() + this.padding.top()
              + gap * step()
              - Math.round(this.scrollY)
              - this.rowSpacing * 0.5f
              - 1;
      this.dropMark = flow(new Rect(this.rowX, y, this.rowWidth, 2));
      repaint();
    }
    event.accept(DropEffect.MOVE);
  }

  @Override
  protected void onDrop(TransferEvent event) {
    var rows = this.draggedRows;
    var gap = this.dropGap;
    // Only a MOVE drop from this list, with a gap seen during drag-over, is acted on.
    if (rows == null || gap < 0 || event.source().orElse(null) != this
        || event.effect().orElse(null) != DropEffect.MOVE) return;
    // The gap is capped at the item count, which means after the last row.
    var move = new ItemDragging.ItemMove(rows, Math.min(gap, this.items.size()));
    if (changesNothing(move)) return;
    // The move is requested; applyMove writes the reordered items back.
    request(MOVE_ITEMS, move, this::applyMove);
  }

  @Override
  protected void onTransferDone(TransferEvent event) {
    // Runs for every end of a transfer, dropped or not, so drag state never leaks into the next
    // drag.
    this.draggedRows = null;
    this.dropGap = -1;
    if (this.dropMark != null) {
      this.dropMark = null;
      repaint();
    }
  }

  /** The insertion gap - a count of rows a move would land before - under a content y. */
  private int gapAt(float y) {
    // Rounds to the nearest row boundary; with no padding, scroll or viewport offset and step 24,
    // y 37 gives 1.54, so gap 2.
    var along = y - this.viewport.y() + Math.round(this.scrollY) - this.padding.top();
    return Math.max(0, Math.min(this.items.size(), Math.round(along / step())));
  }

  /** A drop that would leave the carried block where it is moves nothing. */
  private boolean changesNothing(ItemDragging.ItemMove move) {
    var rows = move.indexes();
    // Rows are sorted, so first-to-last span equal to count minus one means one contiguous block.
    var together = rows.getLast() - rows.getFirst() == rows.size() - 1;
    // Rows 3, 4, 5 with a gap from 3 to 6 stay put; rows 3 and 5 are not contiguous, so any gap
    // moves something.
    return together && move.before() >= rows.getFirst() && move.before() <= rows.getLast() + 1;
  }

  /** The drop, validated at commit: a malformed one changes nothing. */
  private void applyMove(ItemDragging.ItemMove move) {
    // The answer is checked against the items as they are now, which may differ from when the drop
    // was requested.
    if (move == null || move.indexes().getLast() >= this.items.size()
        || move.before() > this.items.size() || changesNothing(move)) return;
    // Goes through setItems, so the selection follows the moved items by key.
    setItems(move.apply(this.items));
  }

  public Optional<Function<? super List<T>, Transfer>> dragTransfer() {
    return Optional.ofNullable(this.dragTransfer);
  }

  @Override
  public ListView<T> setDragTransfer(Function<? super List<T>, Transfer> transfer) {
    // Null turns row dragging off; onDragStart then returns early and presses on chosen groups
    // pick at once.
    this.dragTransfer = transfer;
    return this;
  }

  @Override
  protected void onDrag(DragEvent event) {
    // While the thumb is held, the offset follows the pointer directly with no glide.
    if (this.thumbDrag.isDragging()) {
      this.glide.stop();
      scrollTo(this.thumbDrag.drag(event.x(), event.y(), this.maxScrollY));
      event.consume();
    }
  }

  @Override
  protected void onDragEnd(DragEvent event) {
    this.thumbDrag.release();
  }

  @Override
  protected void onPointerRelease(PointerButtonEvent event) {
    // A pending pick is taken only on a left release that followed a press with no drag in
    // between.
    if (event.button() == MouseButton.LEFT) {
      this.thumbDrag.release();
      // A press on a chosen group that did not drag narrows the group down to the pressed row.
      var pick = this.pendingPick;
      this.pendingPick = -1;
      if (pick >= 0 && pick < this.items.size()) userPick(pick, false, false, true);
    }
  }

  @Override
  protected void onScroll(ScrollEvent event) {
    // Positive wheel values move the view up; with scrollRows 1, step 24 and a glide heading to
    // 40, a value of -1 aims at 64. The event is consumed only when the target changes, so
    // scrolling at an end passes on.
    if (glideTo(this.glide.destination(this.scrollY) - event.scrollY() * step() * this.scrollRows)) {
      event.consume();
    }
  }

  @Override
  protected void onChar(CharEvent event) {
    // With type-ahead off, a printable, non-space character typed without Control or Alt starts an
    // edit on the current row, and that character is handed to the editor.
    var name = this.typeAheadName;
    if (name == null) {
      var codePoint = event.codePoint();
      if (!event.modifiers().control() && !event.modifiers().alt()
          && !Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)
          && startEdit(this.selectedIndex, Float.NaN, codePoint, event.modifiers()))
        event.consume();
      return;
    }
    if (this.items.isEmpty()) return;
    var appearances = node().factory().appearances();
    // Matches typed text against the plain appearance names of the items, starting from the
    // current row.
    var found = this.typeAhead
        .type(
            event,
            environment().millis(),
            this.selectedIndex,
            this.items.size(),
            index -> appearances.nameOf(name.apply(this.items.get(index)))
                .plain());
    // -2: the type-ahead leaves the character unhandled.
    if (found == TypeAhead.NOT_TAKEN) return;
    // Any other result below zero still consumes the character but moves nothing.
    if (found >= 0) keyMove(found, false);
    event.consume();
  }

  @Override
  protected void onKey(KeyEvent event) {
    // Only key-down actions without Alt on a non-empty list are handled.
    if (!event.action().isDown() || event.modifiers().alt() || this.items.isEmpty()) return;
    // With the shortcut or Control held, only Ctrl+A in MULTIPLE mode is handled: it selects
    // everything.
    var shortcut = event.modifiers()
        .has(event.shortcutModifier());
    if (shortcut || event.modifiers().control()) {
      if (shortcut && this.mode == SelectionMode.MULTIPLE
          && event.key() == Key.A && event.action() == KeyAction.PRESS) {
        var all = new ArrayList<Integer>(this.items.size());
        for (var i = 0; i < this.items.size(); i++) all.add(i);
        // The current row stays when there is one, else row 0 becomes current.
        userSelectMany(all, this.selectedIndex >= 0 ? this.selectedIndex : 0);
        event.consume();
      }
      return;
    }
    // A page is the number of whole rows that fit, at least 1; viewport 100 with step 24 gives 4.
    var page = Math.max(1, (int) Math.floor(this.viewport.height() / step()));
    var last = this.items.size() - 1;
    var current = this.selectedIndex;
    // F2 starts an edit on the first press only, not on repeats.
    if (event.key() == Key.F2 && event.action() == KeyAction.PRESS
        && !event.modifiers().shift()) {
      if (startEdit(current, Float.NaN, -1, event.modifiers()))
        event.consume();
      return;
    }
    var next = switch (event.key()) {
      // With no current row, Up goes to the last row and Down to the first; page keys start from
      // row 0.
      case UP -> current < 0 ? last : Math.max(0, current - 1);
      case DOWN -> current < 0 ? 0 : Math.min(last, current + 1);
      case PAGE_UP -> Math.max(0, (current < 0 ? 0 : current) - page);
      case PAGE_DOWN -> Math.min(last, (current < 0 ? 0 : current) + page);
      case HOME -> 0;
      case END -> last;
      default -> -2;
    };
    if (next >= 0) {
      keyMove(next, event.modifiers().shift());
      event.consume();
    } else if (event.key().isEnter() && event.action() == KeyAction.PRESS && current >= 0) {
      userActivate(current);
      event.consume();
    }
  }

  /**
   * An edit hook installed by routeEdits; edit returns false when the row cannot be edited.
   */
  interface EditRoute {

    boolean edit(int row, float x, int codePoint, Modifiers modifiers);

    void cancel();
  }

  /** Reports a change of the current row, with the row that was current before. */
  @FunctionalInterface
  public interface SelectionReport {

    void selected(int current, int previous);
  }

  /** Commits a request to take a whole set of rows and names the row to follow. */
  @FunctionalInterface
  interface ManyRequest {

    void request(List<Integer> indexes, int wanted);
  }

  /** Reports a change of the chosen rows, with the rows chosen before. */
  @FunctionalInterface
  interface ManyReport {

    void selected(List<Integer> now, List<Integer> previous);
  }
}
