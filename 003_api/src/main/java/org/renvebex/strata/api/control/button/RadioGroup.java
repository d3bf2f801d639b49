package org.renvebex.strata.api.control.button;

import java.util.List;
import java.util.Optional;

import org.renvebex.strata.api.control.attribute.item.SingleSelection;
import org.renvebex.strata.api.text.Text;

/**
 * Collection of {@link RadioButton} instances enforcing single selection.
 *
 * <p>Implements the {@link SingleSelection} contract over the buttons and provides
 * convenience methods for querying and modifying group contents.</p>
 */
public interface RadioGroup<T> extends SingleSelection<T, RadioGroup<T>> {

  /**
   * Creates a button for the value and adds it to this group.
   */
  RadioButton add(final Text text, final T value);

  /**
   * Convenience overload that wraps a plain string as Text.
   */
  default RadioButton add(final String text, final T value) {
    return this.add(Text.of(text), value);
  }

  RadioGroup<T> remove(final RadioButton button);

  RadioGroup<T> clear();

  List<RadioButton> buttons();

  /**
   * Value bound to the button at the given index in buttons().
   */
  T value(final int index);

  /**
   * Empty when no button in the group is selected.
   */
  Optional<RadioButton> selectedButton();

  @Override
  int selectedIndex();

  @Override
  Optional<T> selected();

  @Override
  RadioGroup<T> select(final int itemIndex);

  @Override
  RadioGroup<T> selectItem(final T item);
}
