/*
 * Hands out fresh StateImpl cells seeded with the given value through one shared instance, the
 * private constructor preventing any other.
 */
package org.renvebex.strata.core.state;

import org.renvebex.strata.api.state.State;
import org.renvebex.strata.api.state.StateFactory;

/**
 * The default reactive state factory.
 */
public final class StateFactoryImpl implements StateFactory {

  public static final StateFactoryImpl INSTANCE = new StateFactoryImpl();

  private StateFactoryImpl() {
  }

  @Override
  public <T> State<T> of(final T value) {
    return new StateImpl<>(value);
  }

}
