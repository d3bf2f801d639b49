package org.renvebex.strata.core.control.collection;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.item.CellEditor;
import org.renvebex.strata.api.control.collection.TableColumn;
import org.renvebex.strata.api.layout.GridLength;
import org.renvebex.strata.api.text.Text;

/**
 * The default {@link TableColumn}.
 *
 * <p>A column knows its width policy, its {@link #setCellText cell text} — which doubles as the
 * {@link #setComparator sort key} — and its visibility.</p>
 *
 * @param <T> The value type of the table it belongs to.
 */
public final class TableColumnImpl<T> implements TableColumn<T> {

  private final ComponentFactory ui;
  private Text title;
  private GridLength width;
  private Function<? super T, ? extends Component<?>> cellFactory;
  private Function<? super T, ?> cellText;
  private Comparator<? super T> comparator;
  private CellEditor<T> cellEditor;
  private float minWidth;
  private float maxWidth;
  private boolean resizable;
  private boolean movable;
  private boolean shown;
  private TableViewImpl<T> table;

  /**
   * Builds a shown, resizable, movable column with a weighted width and text cells.
   *
   * @param ui    the component factory, for the cell labels; must not be null
   * @param title the header label; must not be null
   */
  public TableColumnImpl(final ComponentFactory ui, final Text title) {
    this.ui = Objects.requireNonNull(ui, "ui");
    this.title = Objects.requireNonNull(title, "title");
    // By default a column takes one share of the spare width, with no lower limit (minWidth stays
    // 0) and no upper one.
    this.width = GridLength.weighted(1.0F);
    this.maxWidth = Float.POSITIVE_INFINITY;
    this.resizable = true;
    this.movable = true;
    this.shown = true;
    // By default the item itself is shown as label text, and cellText keeps the same function so
    // the raw text stays available.
    this.cellFactory = textCells(Function.identity());
    this.cellText = Function.identity();
  }

  public Text title() {
    return title;
  }

  @Override
  public TableColumn<T> setTitle(final Text title) {
    this.title = Objects.requireNonNull(title, "title");
    layoutChanged();
    return this;
  }

  public GridLength width() {
    return width;
  }

  public TableColumn<T> setWidth(final GridLength width) {
    this.width = Objects.requireNonNull(width, "width");
    layoutChanged();
    return this;
  }

  public float minWidth() {
    return minWidth;
  }

  public float maxWidth() {
    return maxWidth;
  }

  public TableColumn<T> setWidthLimits(final float min, final float max) {
    // The negated comparison also rejects NaN, which would pass a plain min < 0 check.
    if (!(min >= 0) || Float.isInfinite(min)) {
      throw new IllegalArgumentException("A minimum width must be finite and not negative: " + min);
    }
    // The negated comparison rejects a NaN maximum; an infinite maximum is allowed and means no
    // upper limit.
    if (!(max >= min)) {
      throw new IllegalArgumentException("A maximum width must be at least the minimum " + min + ": " + max);
    }
    this.minWidth = min;
    this.maxWidth = max;
    layoutChanged();
    return this;
  }

  /**
   * Clamps a width into the column's limits.
   * @param width a non-negative width
   * @return the width within the limits
   */
  float clamp(final float width) {
    // If minWidth equals maxWidth the column is fixed at that width; setWidthLimits keeps min at
    // most max, so the result always lies within the limits.
    return Math.max(minWidth, Math.min(width, maxWidth));
  }

  public boolean isResizable() {
    return resizable;
  }

  public TableColumn<T> setResizable(final boolean resizable) {
    this.resizable = resizable;
    return this;
  }

  public boolean isMovable() {
    return movable;
  }

  public TableColumn<T> setMovable(final boolean movable) {
    this.movable = movable;
    return this;
  }

  public boolean isShown() {
    return shown;
  }

  public TableColumn<T> setShown(final boolean shown) {
    // The table is notified only on an actual change, so repeated calls with the same value cause
    // no relayout.
    if (this.shown != shown) {
      this.shown = shown;
      if (table != null) {
        table.shownChanged();
      }
    }
    return this;
  }

  @Override
  public TableColumn<T> setCellText(final Function<? super T, ?> text) {
    Objects.requireNonNull(text, "text");
    // setCellFactory clears cellText, so cellText must be set again afterwards or the primitive
    // text is lost.
    setCellFactory(textCells(text));
    cellText = text;
    // Sorting compares the same plain text the cells show, ignoring case; this replaces any
    // comparator set earlier.
    return setComparator(Comparator.comparing(item -> ui.appearances().nameOf(text.apply(item)).plain(),
            String.CASE_INSENSITIVE_ORDER));
  }

  private Function<T, Component<?>> textCells(final Function<? super T, ?> text) {
    return item -> ui.cellLabel(ui.appearances().nameOf(text.apply(item)));
  }

  @Override
  public TableColumn<T> setCellFactory(final Function<? super T, ? extends Component<?>> cellFactory) {
    this.cellFactory = Objects.requireNonNull(cellFactory, "cellFactory");
    // A custom factory makes the cells opaque components, so no primitive text stays available;
    // setCellText restores it.
    this.cellText = null;
    if (table != null) {
      table.cellsChanged();
    }
    return this;
  }

  /**
   * The factory building this column's cells.
   * @return the factory, never null
   */
  Function<? super T, ? extends Component<?>> cellFactory() {
    return cellFactory;
  }

  @Override
  public TableColumn<T> setCellEditor(final CellEditor<T> editor) {
    this.cellEditor = editor;
    return this;
  }

  /**
   * The column's cell editor, or null when its cells commit no edits.
   * @return the editor, or null
   */
  CellEditor<T> cellEditor() {
    return cellEditor;
  }

  /**
   * The column's primitive cell text, or null when its cells hold configured components.
   * @return the primitive cell text, or null
   */
  Function<? super T, ?> cellText() {
    return cellText;
  }

  @Override
  public Optional<Comparator<? super T>> comparator() {
    return Optional.ofNullable(comparator);
  }

  public TableColumn<T> setComparator(final Comparator<? super T> comparator) {
    this.comparator = comparator;
    if (table != null) {
      table.comparatorChanged(this);
    }
    return this;
  }

  /**
   * The table the column is placed in.
   * @return the table, or null
   */
  TableViewImpl<T> table() {
    return table;
  }

  /**
   * Links the column to a table; a column can be in only one table at a time.
   *
   * @param table the owning table, or null to detach the column
   */
  void setTable(final TableViewImpl<T> table) {
    // Attaching to a second table without first detaching with null is rejected; passing null
    // always succeeds.
    if (table != null && this.table != null) {
      throw new IllegalArgumentException(this + " is already in a table");
    }
    this.table = table;
  }

  private void layoutChanged() {
    if (table != null) {
      table.columnLaidOutChanged();
    }
  }

  @Override
  public String toString() {
    return "TableColumn[" + title.plain() + "]";
  }
}
