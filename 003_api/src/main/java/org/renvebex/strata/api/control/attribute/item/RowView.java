package org.renvebex.strata.api.control.attribute.item;

import org.renvebex.strata.api.text.Text;

/**
 * The presentation rules common to every row view. Setters return the concrete type so chained
 * calls keep the view's own methods.
 *
 * @param <S> the instance type
 */
public interface RowView<S extends RowView<S>> {

  /** The default height of each row in pixels. */
  float DEFAULT_ROW_HEIGHT = 20;

  /**
   * Returns the height of each row in pixels.
   *
   * @return the row height
   */
  float rowHeight();

  /**
   * Sets the height of each row in pixels.
   *
   * @param height the row height
   * @return the instance, for chaining
   */
  S setRowHeight(float height);

  /**
   * Returns the gap between rows in pixels.
   *
   * @return the row spacing
   */
  float rowSpacing();

  /**
   * Sets the gap between rows in pixels.
   *
   * @param spacing the row spacing
   * @return the instance, for chaining
   */
  S setRowSpacing(float spacing);

  /**
   * Returns the text shown when the view has no rows.
   *
   * @return the placeholder
   */
  Text placeholder();

  /**
   * Sets the text shown when the view has no rows.
   *
   * @param placeholder the placeholder
   * @return the instance, for chaining
   */
  S setPlaceholder(Text placeholder);

  /**
   * Sets the text shown when the view has no rows.
   *
   * @param placeholder the placeholder
   * @return the instance, for chaining
   */
  default S setPlaceholder(final String placeholder) {
    // Wraps the string as plain text; implementations only need to handle the Text form.
    return setPlaceholder(Text.of(placeholder));
  }

  /**
   * Returns the current vertical scroll offset.
   *
   * @return how far the rows are scrolled
   */
  float scrollY();

  /**
   * Sets the vertical scroll offset.
   *
   * @param scrollY the offset in pixels
   * @return the instance, for chaining
   */
  S setScrollY(float scrollY);

  /**
   * Scrolls the view to the given row.
   *
   * @param index the row to show
   * @return the instance, for chaining
   */
  S scrollToIndex(int index);

  /**
   * Whether dragging scrolls the view.
   *
   * @return true if the view scrolls by dragging
   */
  boolean isDragScroll();

  /**
   * Sets whether dragging scrolls the view.
   *
   * @param dragScroll true if the view scrolls by dragging
   * @return the instance, for chaining
   */
  S setDragScroll(boolean dragScroll);

  /**
   * Whether the selected item can be deselected by clicking it again.
   *
   * @return true if the selected item can be deselected
   */
  boolean isDeselectable();

  /**
   * Sets whether the selected item can be deselected by clicking it again.
   *
   * @param deselectable true if the selected item can be deselected
   * @return the instance, for chaining
   */
  S setDeselectable(boolean deselectable);
}
