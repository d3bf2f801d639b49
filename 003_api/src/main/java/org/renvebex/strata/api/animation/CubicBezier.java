package org.renvebex.strata.api.animation;

/** A cubic Bezier easing with implicit endpoints {@code (0, 0)} and {@code (1, 1)}. */
record CubicBezier(float x1, float y1, float x2, float y2) implements Easing {

  private static final double EPSILON = 1.0e-6;

  CubicBezier(float x1, float y1, float x2, float y2) {
    // The negated range test also rejects NaN, since every comparison with NaN is false; x must
    // stay in [0, 1] so x(u) rises monotonically and bisection below finds one root.
    if (!(x1 >= 0 && x1 <= 1 && x2 >= 0 && x2 <= 1)) {
      throw new IllegalArgumentException("A control point's time must be from 0 to 1: " + x1 + ", " + x2);
    } else if (!Float.isFinite(y1) || !Float.isFinite(y2)) {
      throw new IllegalArgumentException("A control point's progress must be finite: " + y1 + ", " + y2);
    }
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  @Override
  public float apply(float t) {
    // Clamping outside (0, 1) pins the endpoints to exactly 0 and 1, so no rounding in the solver
    // can leave a finished animation short of its end.
    if (t <= 0) {
      return 0;
    } else if (t >= 1) {
      return 1;
    }

    return (float) curve(parameterAt(t), this.y1, this.y2);
  }

  /** Solves for the curve parameter whose x reaches {@code t}. */
  private double parameterAt(double time) {
    // Newton's method, stopping early if the slope is too flat.
    double u = time;
    // Eight Newton steps usually converge; an estimate that leaves [0, 1] is still caught by
    // bisection because that restarts from fixed bounds.
    for (int i = 0; i < 8; i++) {
      double error = curve(u, this.x1, this.x2) - time;
      if (Math.abs(error) < EPSILON) {
        return u;
      }
      double slope = slope(u, this.x1, this.x2);
      // A near-zero slope would make the next step huge, for example at u = 0 when x1 is 0.
      if (Math.abs(slope) < EPSILON) {
        break;
      }

      u -= error / slope;
    }

    // Fall back to bisection, always available since x is monotonic over [0, 1].
    double low = 0, high = 1;
    u = time;
    // Forty halvings shrink the interval far below EPSILON, so the loop normally stops on the
    // width test.
    for (int i = 0; i < 40 && high - low > EPSILON; i++) {
      if (curve(u, this.x1, this.x2) < time) {
        low = u;
      } else {
        high = u;
      }

      u = (low + high) / 2;
    }

    return u;
  }

  /** One axis of the Bezier: {@code a} and {@code b} are that axis's control values, endpoints of zero and one. */
  private static double curve(double u, double a, double b) {
    double v = 1 - u;

    // Bernstein form with P0 = 0 and P3 = 1, so the (1-u)^3 term drops; for example u = 0.5, a =
    // 0, b = 1 gives 0.375 + 0.125 = 0.5.
    return 3 * v * v * u * a + 3 * v * u * u * b + u * u * u;
  }

  /** Derivative of {@link #curve(double, double, double) curve} with respect to the parameter. */
  private static double slope(double u, double a, double b) {
    double v = 1 - u;

    return 3 * v * v * a + 6 * v * u * (b - a) + 3 * u * u * (1 - b);
  }
}
