package org.renvebex.strata.api.control.attribute.item;

import java.util.function.Consumer;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;

/**
 * Creates a cell's editor.
 *
 * @param <T> the value being edited
 */
@FunctionalInterface
public interface CellEditor<T> {

  /**
   * Creates an editor for a cell.
   *
   * @param factory the factory to use if creating child components
   * @param initial the item currently shown in the cell
   * @param commit commits the edited item
   * @param cancel cancels the edit
   * @return the editor component
   */
  Component<?> edit(ComponentFactory factory, T initial, Consumer<? super T> commit, Runnable cancel);
}
