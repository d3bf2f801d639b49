package org.renvebex.strata.api.component;

/** A component that can be enabled or disabled, parameterized on its concrete self type for fluent returns. */
public interface Enableable<S extends Enableable<S>> {

  /**
   * Parent state is not considered; see Component.isEffectivelyEnabled.
   */
  boolean isEnabled();

  S setEnabled(boolean enabled);
}
