package org.renvebex.strata.api.animation;

import org.renvebex.strata.api.geometry.Insets;

/** Blends two values of a property at progress {@code t} in {@code [0, 1]}, where {@code t == 1} is exactly {@code to}. */
@FunctionalInterface
public interface Interpolator<V> {

  /** Linear blend between doubles. */
  Interpolator<Double> DOUBLE = (from, to, t) -> t == 0 ? from : t == 1 ? to : from + (to - from) * t;
  /** Linear blend between floats. */
  Interpolator<Float> FLOAT = (from, to, t) -> t == 0 ? from : t == 1 ? to : from + (to - from) * t;
  /** Channel-wise blend between ARGB colors. */
  Interpolator<Integer> ARGB = (from, to, t) -> t == 0 ? from : t == 1 ? to :
      channel(from, to, t, 24) | channel(from, to, t, 16) | channel(from, to, t, 8) | channel(from, to, t, 0);
  /** Linear blend between insets. */
  Interpolator<Insets> INSETS = (from, to, t) -> t == 0 ? from : t == 1 ? to :
      new Insets(Math.max(0, from.left() + (to.left() - from.left()) * t),
          Math.max(0, from.top() + (to.top() - from.top()) * t),
          Math.max(0, from.right() + (to.right() - from.right()) * t),
          Math.max(0, from.bottom() + (to.bottom() - from.bottom()) * t));

  /** The value blended for the given progress {@code t}. */
  V between(V from, V to, float t);

  /**
   * Blends one 8-bit channel at bit offset shift; clamping keeps overshoot inside 0 to 255 so it
   * cannot bleed into a neighbouring channel. For example, 0x00 to 0xFF at t = 0.5 gives 128.
   */
  private static int channel(int from, int to, float t, int shift) {
    int a = (from >>> shift) & 0xFF;
    int b = (to >>> shift) & 0xFF;

    // Unsigned shifts in extraction keep the alpha channel at shift 24 from sign-extending.
    return Math.max(0, Math.min(255, Math.round(a + (b - a) * t))) << shift;
  }
}
