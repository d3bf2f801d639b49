package org.renvebex.strata.api.control.attribute.item;

import java.util.Optional;

import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;

/**
 * The selection feature shared by item views.
 *
 * @param <T> the data backing each entry
 * @param <S> the instance type
 */
public interface Selection<T, S extends Selection<T, S>> extends EventTarget<S> {

  /** A request to select the given value. */
  EventType<ValueRequestEvent<Selection<?, ?>, Integer>> SELECT = EventType.valueRequest("selection.select");

  /** The value was selected. */
  EventType<ValueEvent<Selection<?, ?>, Integer>> SELECTED = EventType.valueReport("selection.selected");

  /**
   * The property key for the selected index.
   */
  PropertyKey<Selection<?, ?>, Integer> SELECTED_INDEX = PropertyKey.of("selection.selected_index",
      Selection::selectedIndex, Selection::select, SELECTED);

  /**
   * The property key for the selected item; setting {@code null} clears the selection.
   *
   * @param <T> the data backing each entry
   * @return the key for the selected item
   */
  static <T> PropertyKey<Selection<T, ?>, T> selectedItem() {
    // The getter maps an empty selection to null, and the setter maps null back to clearing, so
    // both directions agree.
    return PropertyKey.of(
        "selection.selected_item",
        selection -> selection.selected().orElse(null),
        (selection, item) -> {
          if (item == null) {
            selection.clearSelection();
          } else {
            selection.selectItem(item);
          }
        },
        SELECTED);
  }

  /**
   * Get the index of the selected element.
   *
   * @return the selected index
   */
  int selectedIndex();

  /**
   * Get the selected element.
   *
   * @return the selected item, or {@link Optional#empty()} when no item is selected
   */
  Optional<T> selected();

  /**
   * Selects the item with the target index.
   *
   * @param index the target index, or {@code -1} to clear the selection
   * @return the instance, for chaining
   */
  S select(int index);

  /**
   * Selects the target item.
   *
   * @param item the target item
   * @return the instance, for chaining
   */
  S selectItem(T item);

  /**
   * Clears the selection.
   *
   * @return the instance, for chaining
   */
  default S clearSelection() {
    // -1 is the clearing value defined by select; implementations must treat it that way for this
    // default to work.
    return select(-1);
  }
}
