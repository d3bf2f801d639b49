package org.renvebex.strata.api.control.attribute.item;

import java.util.Collection;
import java.util.List;

import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;

/**
 * The multiple-selection feature.
 *
 * @param <T> the data backing each entry
 * @param <S> the instance type
 */
public interface MultiSelection<T, S extends MultiSelection<T, S>> extends Selection<T, S> {

  /** A request to select the given values. */
  EventType<ValueRequestEvent<MultiSelection<?, ?>, List<Integer>>> SELECT_MANY = EventType.valueRequest("selection.select_many");

  /** The values were selected. */
  EventType<ValueEvent<MultiSelection<?, ?>, List<Integer>>> SELECTED_MANY = EventType.valueReport("selection.selected_many");

  /**
   * The property key for the selected indexes.
   */
  PropertyKey<MultiSelection<?, ?>, List<Integer>> SELECTED_INDEXES = PropertyKey.of(
      "selection.selected_indexes",
      MultiSelection::selectedIndexes,
      (selection, indexes) -> selection.selectIndexes(indexes == null ? List.of() : indexes),
      SELECTED_MANY);

  /**
   * The property key for the selected items.
   *
   * @param <T> the data backing each entry
   * @return the key for the selected items
   */
  static <T> PropertyKey<MultiSelection<T, ?>, List<T>> selectedItemsKey() {
    // Setting null selects an empty list, which clears the selection instead of passing null on.
    // Changes are reported through SELECTED_MANY.
    return PropertyKey.of(
        "selection.selected_items",
        MultiSelection::selectedItems,
        (selection, items) -> selection.selectItems(items == null ? List.of() : items),
        SELECTED_MANY);
  }

  /**
   * Returns how many items can be selected.
   *
   * @return the selection mode
   */
  SelectionMode selectionMode();

  /**
   * Sets how many items can be selected.
   *
   * @param mode the selection mode
   * @return the instance, for chaining
   */
  S setSelectionMode(SelectionMode mode);

  /**
   * Returns the indexes of all selected elements.
   *
   * @return the selected indexes, possibly empty
   */
  List<Integer> selectedIndexes();

  /**
   * Returns the selected elements.
   *
   * @return the selected items, possibly empty
   */
  List<T> selectedItems();

  /**
   * Selects multiple elements by index.
   *
   * @param indexes the target indexes
   * @return the instance, for chaining
   */
  S selectIndexes(Collection<Integer> indexes);

  /**
   * Selects multiple elements by value.
   *
   * @param items the target items
   * @return the instance, for chaining
   */
  S selectItems(Collection<? extends T> items);

  /**
   * Selects all elements.
   *
   * @return the instance, for chaining
   */
  S selectAll();
}
