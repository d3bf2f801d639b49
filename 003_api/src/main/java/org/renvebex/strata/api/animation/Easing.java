package org.renvebex.strata.api.animation;

/** Maps a linear progress value in {@code [0, 1]} to eased progress. */
@FunctionalInterface
public interface Easing {

  /** Constant speed. */
  Easing LINEAR = t -> t;
  /** CSS {@code ease-in}. */
  Easing EASE_IN = cubicBezier(0.42f, 0f, 1f, 1f);
  /** CSS {@code ease-out}. */
  Easing EASE_OUT = cubicBezier(0f, 0f, 0.58f, 1f);
  /** CSS {@code ease-in-out}. */
  Easing EASE_IN_OUT = cubicBezier(0.42f, 0f, 0.58f, 1f);

  /**
   * Implementations should return 0 for t = 0 and 1 for t = 1 so animations start and end exactly;
   * y between may overshoot.
   */
  float apply(float t);

  /**
   * A CSS-style cubic Bezier curve from {@code (0, 0)} to {@code (1, 1)}. The x control coordinates must be within {@code [0, 1]} so the
   * curve maps time monotonically; the y coordinates may exceed that range for an overshooting curve.
   */
  static Easing cubicBezier(float x1, float y1, float x2, float y2) {
    // Construction validates the control points, so a bad curve fails here and not mid-animation.
    return new CubicBezier(x1, y1, x2, y2);
  }
}
