package org.renvebex.strata.core.control.collection;

import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.theme.Paint;

/**
 * Composites several {@link Rect rectangles} into one painted shape: an outlined box, or the four
 * lines of a small triangular arrow.
 */
final class Shapes {

  private Shapes() {
  }

  /**
   * An outlined rectangle: four edge strips one pixel thick, inset so they do not overlap.
   *
   * @param box the rectangle to outline
   * @return the four rectangles bounding it
   */
  static Rect[] ring(final Rect box) {
    // The top and bottom strips span the full width; the side strips start one pixel lower and are
    // two pixels shorter so corners are not painted twice. A 10x6 box gives sides of height 4 at
    // y+1.
    return new Rect[]{
            new Rect(box.x(), box.y(), box.width(), 1),
            new Rect(box.x(), box.bottom() - 1, box.width(), 1),
            new Rect(box.x(), box.y() + 1, 1, box.height() - 2),
            new Rect(box.right() - 1, box.y() + 1, 1, box.height() - 2)};
  }

  /**
   * A triangle pointing downward, with its tip at {@code (x + 3, y + 3)}.
   *
   * @param x the triangle's left
   * @param y the triangle's top
   * @return the rectangles forming the triangle
   */
  static Rect[] down(final float x, final float y) {
    final Rect[] rects = new Rect[4];
    for (int i = 0; i < 4; i++) {
      // Each row is one pixel lower, starts one pixel further right and is two pixels narrower:
      // widths 7, 5, 3, 1, so the 1-wide tip sits at (x+3, y+3).
      rects[i] = new Rect(x + i, y + i, 7 - i * 2, 1);
    }
    return rects;
  }

  /**
   * A triangle pointing upward, with its tip at {@code (x + 3, y)}.
   *
   * @param x the triangle's left
   * @param y the triangle's top
   * @return the rectangles forming the triangle
   */
  static Rect[] up(final float x, final float y) {
    final Rect[] rects = new Rect[4];
    for (int i = 0; i < 4; i++) {
      // The same widths as down, stacked in reverse: the 7-wide base is at y+3 and the tip at
      // (x+3, y).
      rects[i] = new Rect(x + i, y + 3 - i, 7 - i * 2, 1);
    }
    return rects;
  }

  /**
   * A triangle pointing rightward, with its tip at {@code (x + 3, y + 3)}.
   *
   * @param x the triangle's left
   * @param y the triangle's top
   * @return the rectangles forming the triangle
   */
  static Rect[] right(final float x, final float y) {
    final Rect[] rects = new Rect[4];
    for (int i = 0; i < 4; i++) {
      // The down shape rotated into columns: heights 7, 5, 3, 1, moving one pixel right and down
      // each time, so the tip is at (x+3, y+3).
      rects[i] = new Rect(x + i, y + i, 1, 7 - i * 2);
    }
    return rects;
  }

  /**
   * A triangle pointing leftward, with its tip at {@code (x, y + 3)}.
   *
   * @param x the triangle's left
   * @param y the triangle's top
   * @return the rectangles forming the triangle
   */
  static Rect[] left(final float x, final float y) {
    final Rect[] rects = new Rect[4];
    for (int i = 0; i < 4; i++) {
      // The columns run right to left, with the 7-tall base at x+3 and the 1-tall tip at (x, y+3).
      rects[i] = new Rect(x + 3 - i, y + i, 1, 7 - i * 2);
    }
    return rects;
  }

  /**
   * Fills every rectangle in a {@link Paint}.
   *
   * @param painter the painter to paint into
   * @param paint   the fill
   * @param rects   the rectangles composing the shape
   */
  static void paint(final Painter painter, final Paint paint, final Rect[] rects) {
    for (final Rect rect : rects) {
      paint.paint(painter, rect);
    }
  }

  /**
   * Fills every rectangle in a solid color.
   *
   * @param painter the painter to paint into
   * @param color   the fill color
   * @param rects   the rectangles composing the shape
   */
  static void fill(final Painter painter, final int color, final Rect[] rects) {
    for (final Rect rect : rects) {
      painter.fill(rect, color);
    }
  }
}
