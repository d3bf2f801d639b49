package org.renvebex.strata.api.component.registry;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;

/**
 * Builds a fresh {@link Component} of its kind.
 *
 * @param <T> the component kind this maker produces
 */
@FunctionalInterface
public interface ComponentMaker<T extends Component<?>> {

  /**
   * Builds a fresh component.
   *
   * @param factory the component factory
   * @return a new component
   */
  T make(ComponentFactory factory);
}
