package org.renvebex.strata.core.control.field;

import org.renvebex.strata.api.geometry.Rect;

/** Rectangle reuse for geometry that is queried repeatedly. */
final class Rects {

  private Rects() {}

  /**
   * Returns the cached rectangle when the geometry is unchanged, otherwise a new one.
   * Negative sizes are clamped to zero.
   */
  static Rect reuse(final Rect existing, final float x, final float y, final float width, final float height) {
    // Negative widths and heights become zero before comparison, so a cached zero-size rectangle
    // still matches.
    final var clampedWidth = width > 0 ? width : 0;
    final var clampedHeight = height > 0 ? height : 0;
    // Float equality is exact here, so any change in geometry yields a new rectangle.
    if (existing == null
        || existing.x() != x
        || existing.y() != y
        || existing.width() != clampedWidth
        || existing.height() != clampedHeight) {
      return new Rect(x, y, clampedWidth, clampedHeight);
    }
    return existing;
  }

}
