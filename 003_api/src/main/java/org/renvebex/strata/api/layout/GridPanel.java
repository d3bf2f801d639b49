package org.renvebex.strata.api.layout;

import java.util.List;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Container;

/**
 * A container that lays its children out cell by cell in a grid. Children explicitly place themselves in one or more cells.
 */
public interface GridPanel extends Container<GridPanel> {

  /**
   * Replaces the column definitions.
   *
   * @param columns The column sizes
   *
   * @return This panel for chaining
   */
  GridPanel columns(GridLength... columns);

  /**
   * Replaces the row definitions.
   *
   * @param rows The row sizes
   *
   * @return This panel for chaining
   */
  GridPanel rows(GridLength... rows);

  /**
   * Appends one column definition.
   *
   * @param column The column size
   *
   * @return This panel for chaining
   */
  GridPanel addColumn(GridLength column);

  /**
   * Appends one row definition.
   *
   * @param row The row size
   *
   * @return This panel for chaining
   */
  GridPanel addRow(GridLength row);

  /**
   * Returns the current column definitions.
   *
   * @return The column sizes
   */
  List<GridLength> columnDefinitions();

  /**
   * Returns the current row definitions.
   *
   * @return The row sizes
   */
  List<GridLength> rowDefinitions();

  /**
   * Sets the gap between columns and rows.
   *
   * @param columnSpacing The horizontal spacing
   * @param rowSpacing The vertical spacing
   *
   * @return This panel for chaining
   */
  GridPanel setSpacing(float columnSpacing, float rowSpacing);

  /**
   * Adds a child in the given cell, spanning one row and one column.
   *
   * @param child The component to add
   * @param row The row, counted from zero
   * @param column The column, counted from zero
   *
   * @return This panel for chaining
   */
  default GridPanel add(final Component<?> child, final int row, final int column) {
    // Delegates with spans of 1, so a single-cell add passes through the same Cell checks as a
    // spanned one.
    return add(child, row, column, 1, 1);
  }

  /**
   * Adds a child at the given cell, spanning the given number of rows and columns.
   *
   * @param child The component to add
   * @param row The first row
   * @param column The first column
   * @param rowSpan The number of rows covered
   * @param columnSpan The number of columns covered
   *
   * @return This panel for chaining
   */
  GridPanel add(Component<?> child, int row, int column, int rowSpan, int columnSpan);

  /**
   * Returns the cell the given child occupies.
   *
   * @param child The component to inspect
   *
   * @return The cell
   */
  Cell cellOf(Component<?> child);

  /**
   * The cell a child occupies.
   *
   * @param row The first row
   * @param column The first column
   * @param rowSpan The number of rows covered
   * @param columnSpan The number of columns covered
   */
  record Cell(int row, int column, int rowSpan, int columnSpan) {

    /**
     * The default placement: the top-left cell covering exactly one row and one column.
     */
    public static final Cell ORIGIN = new Cell(0, 0, 1, 1);

    public Cell {
      // Rows and columns count from zero, so negatives are refused; no upper bound is checked here
      // against the defined tracks.
      if (row < 0 || column < 0) {
        throw new IllegalArgumentException("Row and column must not be negative");
      }
      // A span of zero would cover no cell, so every child covers at least one row and one column.
      if (rowSpan < 1 || columnSpan < 1) {
        throw new IllegalArgumentException("Spans must be at least 1");
      }
    }
  }

  /**
   * The observable state of a grid panel.
   *
   * @param columns The column definitions
   * @param rows The row definitions
   * @param columnSpacing The horizontal gap
   * @param rowSpacing The vertical gap
   */
  record State(List<GridLength> columns, List<GridLength> rows, float columnSpacing, float rowSpacing) {

    public State {
      // Copies make the state independent of later changes to the caller's lists; List.copyOf also
      // throws on null lists or null elements.
      columns = List.copyOf(columns);
      rows = List.copyOf(rows);
    }
  }
}
