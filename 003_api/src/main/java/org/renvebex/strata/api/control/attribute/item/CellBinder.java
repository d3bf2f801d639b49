package org.renvebex.strata.api.control.attribute.item;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;

/**
 * A recycling cell strategy: a factory for reusable cells plus a binder that loads an item into
 * one.
 *
 * @param <T> the type of data being displayed and represented
 * @param <C> the cell {@link Component} type
 */
public interface CellBinder<T, C extends Component<?>> {

  /**
   * Creates a reusable cell.
   *
   * @param factory the factory to use if creating child components
   * @return the new cell
   */
  C create(ComponentFactory factory);

  /**
   * Loads {@code item} into {@code cell}.
   *
   * @param cell the cell to update
   * @param item the item to show
   */
  void bind(C cell, T item);

  /**
   * Builds a recycling cell strategy from a factory and a binder.
   *
   * @param create creates the reusable cell
   * @param bind loads an item into a cell
   * @param <T> the data type the created cells display
   * @param <C> the cell component type
   * @return the new cell binder
   */
  static <T, C extends Component<?>> CellBinder<T, C> of(
      Function<? super ComponentFactory, ? extends C> create,
      BiConsumer<? super C, ? super T> bind) {
    Objects.requireNonNull(create, "create");
    Objects.requireNonNull(bind, "bind");
    return new CellBinder<>() {
      // Adapts the two functions into the interface. Both were null-checked above, so each call
      // forwards straight to them.
      @Override
      public C create(final ComponentFactory factory) {
        return create.apply(factory);
      }

      @Override
      public void bind(final C cell, final T item) {
        bind.accept(cell, item);
      }
    };
  }
}
