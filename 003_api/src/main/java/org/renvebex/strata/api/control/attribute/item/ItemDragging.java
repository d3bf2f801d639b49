package org.renvebex.strata.api.control.attribute.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.transfer.Transfer;

/**
 * The dragging feature - rows can be dragged out of the view as a {@link Transfer}, and moved
 * within it.
 *
 * @param <T> the view's row type
 * @param <S> the instance type
 */
public interface ItemDragging<T, S extends ItemDragging<T, S>> extends EventTarget<S> {

  /** A request to move rows as a group ({@link ItemMove}). */
  EventType<ValueRequestEvent<ItemDragging<?, ?>, ItemMove>> MOVE_ITEMS =
      EventType.valueRequest("item_dragging.move");

  /**
   * How dragged rows are turned into a transfer, or empty if none is set.
   *
   * @return the transfer builder
   */
  Optional<Function<? super List<T>, Transfer>> dragTransfer();

  /**
   * Sets how dragged rows are turned into a {@link Transfer}.
   *
   * @param transferFunction the transfer builder
   * @return the instance, for chaining
   */
  S setDragTransfer(Function<? super List<T>, Transfer> transferFunction);

  /**
   * A group move of rows.
   *
   * <p>Semantics are insert-before: the moved rows leave the list, then re-enter so that the item
   * that was at {@code before} - counted before removal - lands just after them.</p>
   *
   * @param indexes the rows to move, strictly ascending and non-negative
   * @param before the index, counted before removal, the moved rows are inserted before
   */
  record ItemMove(List<Integer> indexes, int before) {

    /**
     * @throws IllegalArgumentException if {@code indexes} is not a non-empty strictly ascending
     *     run of non-negative values, or {@code before} is negative
     */
    public ItemMove {
      // Copied before checking, so later changes to the caller's list cannot undo the checks. A
      // null index fails in the copy.
      indexes = List.copyOf(Objects.requireNonNull(indexes, "indexes"));
      if (indexes.isEmpty()) {
        throw new IllegalArgumentException("A move needs at least one row");
      }
      // Starting at -1 makes the first check reject a negative index, and later checks reject
      // repeats or a falling order.
      int last = -1;
      for (final int index : indexes) {
        if (index <= last) {
          throw new IllegalArgumentException(
              "Indexes must ascend without repeats and not be negative: " + indexes);
        }
        last = index;
      }
      // before may equal the list size to mean the end; only apply can check the upper bound.
      if (before < 0) {
        throw new IllegalArgumentException("Where rows go must not be negative: " + before);
      }
    }

    /**
     * Applies this move to {@code items}: removes the moved rows and inserts them, in order, before
     * the row that was at {@code before}.
     *
     * @param items the rows as they stand
     * @param <T> the row type
     * @return the rows in their moved order - a fresh list
     * @throws IndexOutOfBoundsException if a moved row or {@code before} is out of range
     */
    public <T> List<T> apply(final List<T> items) {
      // Indexes ascend, so checking the last one bounds them all.
      Objects.checkIndex(this.indexes.getLast(), items.size());
      // before may be size(), which appends the moved rows at the end.
      Objects.checkIndex(this.before, items.size() + 1);
      final List<T> moved = new ArrayList<>(this.indexes.size());
      final List<T> rest = new ArrayList<>(items.size());
      int at = 0;
      // Counts the remaining rows that were before 'before'. This turns the pre-removal index into
      // a position in rest; moved rows are not counted.
      int insert = 0;
      for (int i = 0; i < items.size(); i++) {
        if (at < this.indexes.size() && this.indexes.get(at) == i) {
          moved.add(items.get(i));
          at++;
        } else {
          rest.add(items.get(i));
          // Example: items [a,b,c,d,e], indexes [0,1], before 4. rest is [c,d,e] and insert is 2,
          // so the result is [c,d,a,b,e], with e right after the moved rows.
          if (i < this.before) {
            insert++;
          }
        }
      }
      // Moved rows keep their original relative order.
      rest.addAll(insert, moved);
      return rest;
    }
  }
}
