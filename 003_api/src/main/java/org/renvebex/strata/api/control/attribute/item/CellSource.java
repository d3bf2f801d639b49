package org.renvebex.strata.api.control.attribute.item;

import java.util.function.Function;

import org.renvebex.strata.api.component.Component;

/**
 * Supplies how a view's rows render as cells.
 *
 * @param <T> the data backing each entry
 * @param <S> the instance type
 */
public interface CellSource<T, S extends CellSource<T, S>> {

  /**
   * Sets the view's cell factory - the component each item renders as.
   *
   * @param factory the cell factory
   * @return the instance, for chaining
   */
  S setCellFactory(Function<? super T, ? extends Component<?>> factory);

  /**
   * Sets the view's cell editor.
   *
   * @param editor the cell editor
   * @return the instance, for chaining
   */
  S setCellEditor(CellEditor<T> editor);

}
