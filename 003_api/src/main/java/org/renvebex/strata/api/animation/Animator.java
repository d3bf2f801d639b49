package org.renvebex.strata.api.animation;

import java.util.function.DoubleConsumer;

import org.renvebex.strata.api.state.PropertyKey;

/** Drives time-based interpolation. */
public interface Animator {

  /** Runs {@code consumer} with the eased progress, from {@code 0} to {@code 1}, over a {@code duration}-long span. */
  Animation run(long duration, Easing easing, DoubleConsumer consumer);

  /** Interpolates {@link PropertyKey property} on {@code target} to {@code to} over {@code duration}. */
  <C, V> Animation animate(C target, PropertyKey<? super C, V> property, V to, long duration, Easing easing, Interpolator<V> interpolator);

  /** {@link #animate(Object, PropertyKey, Object, long, Easing, Interpolator)} for a {@code double} property. */
  <C> Animation animate(C target, PropertyKey<? super C, Double> property, double to, long duration, Easing easing);
}
