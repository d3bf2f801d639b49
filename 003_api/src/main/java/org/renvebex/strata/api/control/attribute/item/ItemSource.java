package org.renvebex.strata.api.control.attribute.item;

import java.util.List;
import java.util.function.Function;

import org.renvebex.strata.api.state.PropertyKey;

/**
 * The source of items an item-data view presents.
 *
 * @param <T> the data backing each entry
 * @param <S> the instance type
 */
public interface ItemSource<T, S extends ItemSource<T, S>> {

  /**
   * The key of the items property.
   *
   * @param <T> the data backing each entry
   * @return the key
   */
  static <T> PropertyKey<ItemSource<T, ?>, List<T>> itemsKey() {
    // A fresh key is created on each call because a generic static field cannot carry T.
    return PropertyKey.of("item_source.items", ItemSource::items, ItemSource::setItems);
  }

  /**
   * Returns the items.
   *
   * @return the items
   */
  List<T> items();

  /**
   * Sets the items.
   *
   * @param items the items
   * @return the instance, for chaining
   */
  S setItems(List<? extends T> items);

  /**
   * Triggers an update of all entries.
   *
   * @return the instance, for chaining
   */
  S refresh();

  /**
   * Invalidates a single entry. By default this falls back to a full {@link #refresh()}.
   *
   * @param item the item that was invalidated
   * @return the instance, for chaining
   */
  default S refresh(T item) {
    // Implementations that can update one entry should override this; otherwise every entry is
    // rebuilt.
    return refresh();
  }

  /**
   * Sets what identifies an item across a modification.
   *
   * @param keyFunction the key for each item
   * @return the instance, for chaining
   */
  S setKeyFunction(Function<? super T, ?> keyFunction);
}
