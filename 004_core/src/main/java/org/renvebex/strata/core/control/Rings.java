package org.renvebex.strata.core.control;

import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.theme.Paint;

/**
 * Small routines that paint a one-pixel ring and an arrowhead.
 */
public final class Rings {

    private Rings() {
    }

    /**
     * Paints a one-pixel ring inside the given bounds.
     */
    public static void paint(final Painter painter, final Paint paint, final Rect box) {
        // The top and bottom rows span the full width; the side columns start one row down and are
        // two shorter, so no corner pixel is painted twice. A 10 by 6 box gives two 10 by 1 rows
        // and two 1 by 4 columns.
        paint.paint(painter, new Rect(box.x(), box.y(), box.width(), 1F));
        paint.paint(painter, new Rect(box.x(), box.bottom() - 1, box.width(), 1F));
        // A box less than two pixels tall gives the side columns a zero or negative height.
        paint.paint(painter, new Rect(box.x(), box.y() + 1, 1F, box.height() - 2));
        paint.paint(painter, new Rect(box.right() - 1, box.y() + 1, 1F, box.height() - 2));
    }

    /**
     * Ring rectangles for one outline, reused from one paint to the next
     * rather than created again.
     */
    public static final class Ring {

        private final RectCache top = new RectCache();
        private final RectCache bottom = new RectCache();
        private final RectCache left = new RectCache();

        private final RectCache right = new RectCache();

        /**
         * Paints a one-pixel ring inside the given bounds.
         */
        public void paint(final Painter painter, final Paint paint, final Rect box) {
            // Same layout as the static paint, but each rectangle comes from its own cache, so the
            // four sides never share one.
            paint.paint(painter, top.at(box.x(), box.y(), box.width(), 1F));
            paint.paint(painter, bottom.at(box.x(), box.bottom() - 1, box.width(), 1F));
            paint.paint(painter, left.at(box.x(), box.y() + 1, 1F, box.height() - 2));
            paint.paint(painter, right.at(box.right() - 1, box.y() + 1, 1F, box.height() - 2));
        }
    }

    /**
     * Long side of an arrowhead, in pixels.
     */
    public static final float ARROW_LONG = 7F;

    /**
     * Short side of an arrowhead, in pixels.
     */
    public static final float ARROW_SHORT = 4F;

    /**
     * Rectangles for one arrowhead, reused from one paint to the next
     * rather than created again.
     */
    public static final class Arrow {

        /**
         * One cache per arrow row, indexed 0 to 3, matching the four rows every arrow paints.
         */
        private final RectCache[] lines;

        public Arrow() {
            lines = new RectCache[] {new RectCache(), new RectCache(), new RectCache(), new RectCache()};
        }

        /**
         * Returns the pixel line at the given row.
         */
        private Rect line(final int i, final float x, final float y, final float width, final float height) {
            // Row i always reuses cache i, so a call must finish with a row before the same index
            // is asked for again.
            return lines[i].at(x, y, width, height);
        }

        /**
         * Paints an arrowhead pointing down, with its top-left corner at {@code (x, y)}.
         */
        public void down(final Painter painter, final int color, final float x, final float y) {
            for (int i = 0; i < 4; i++) {
                // Row i is inset by i on both ends and moved down by i: widths 7, 5, 3, 1 give a 7
                // by 4 triangle whose tip is at the bottom.
                painter.fill(line(i, x + i, y + i, ARROW_LONG - i * 2, 1F), color);
            }
        }

        /**
         * Paints an arrowhead pointing down, with its top-left corner at {@code (x, y)}, with a paint.
         */
        public void down(final Painter painter, final Paint paint, final float x, final float y) {
            for (int i = 0; i < 4; i++) {
                paint.paint(painter, line(i, x + i, y + i, ARROW_LONG - i * 2, 1F));
            }
        }

        /**
         * Paints an arrowhead pointing up, with its top-left corner at {@code (x, y)}.
         */
        public void up(final Painter painter, final int color, final float x, final float y) {
            for (int i = 0; i < 4; i++) {
                // Same rows as down, in reverse order from y + 3 to y, so the one-pixel tip lands
                // on the top row.
                painter.fill(line(i, x + i, y + ARROW_SHORT - 1 - i, ARROW_LONG - i * 2, 1F), color);
            }
        }

        /**
         * Paints an arrowhead pointing left, with its top-left corner at {@code (x, y)}.
         */
        public void left(final Painter painter, final int color, final float x, final float y) {
            for (int i = 0; i < 4; i++) {
                // The vertical form of up: columns of height 7, 5, 3, 1 run from x + 3 back to x,
                // so the tip points left.
                painter.fill(line(i, x + ARROW_SHORT - 1 - i, y + i, 1F, ARROW_LONG - i * 2), color);
            }
        }

        /**
         * Paints an arrowhead pointing right, with its top-left corner at {@code (x, y)}.
         */
        public void right(final Painter painter, final int color, final float x, final float y) {
            for (int i = 0; i < 4; i++) {
                // Columns of height 7, 5, 3, 1 go from x to x + 3, each starting i lower, so the
                // tip points right.
                painter.fill(line(i, x + i, y + i, 1F, ARROW_LONG - i * 2), color);
            }
        }
    }

    /**
     * Paints an arrowhead pointing left, with its top-left corner at {@code (x, y)}.
     */
    public static void left(final Painter painter, final int color, final float x, final float y) {
        for (int i = 0; i < 4; i++) {
            // Makes a new rectangle per row instead of using a cache; the shape matches
            // Arrow.left.
            painter.fill(new Rect(x + ARROW_SHORT - 1 - i, y + i, 1F, ARROW_LONG - i * 2), color);
        }
    }

    /**
     * Paints an arrowhead pointing right, with its top-left corner at {@code (x, y)}.
     */
    public static void right(final Painter painter, final int color, final float x, final float y) {
        for (int i = 0; i < 4; i++) {
            painter.fill(new Rect(x + i, y + i, 1F, ARROW_LONG - i * 2), color);
        }
    }

    /**
     * Paints an arrowhead pointing down, with its top-left corner at {@code (x, y)}.
     */
    public static void down(final Painter painter, final int color, final float x, final float y) {
        for (int i = 0; i < 4; i++) {
            painter.fill(new Rect(x + i, y + i, ARROW_LONG - i * 2, 1F), color);
        }
    }

    /**
     * Paints an arrowhead pointing up, with its top-left corner at {@code (x, y)}.
     */
    public static void up(final Painter painter, final int color, final float x, final float y) {
        for (int i = 0; i < 4; i++) {
            // The tip row is at y + ARROW_SHORT - 1, which is y + 3, so the arrow fills rows y to
            // y + 3.
            painter.fill(new Rect(x + i, y + ARROW_SHORT - 1 - i, ARROW_LONG - i * 2, 1F), color);
        }
    }

    /**
     * Paints an arrowhead pointing left, with its top-left corner at {@code (x, y)}.
     */
    public static void left(final Painter painter, final Paint paint, final float x, final float y) {
        for (int i = 0; i < 4; i++) {
            paint.paint(painter, new Rect(x + ARROW_SHORT - 1 - i, y + i, 1F, ARROW_LONG - i * 2));
        }
    }

    /**
     * Paints an arrowhead pointing right, with its top-left corner at {@code (x, y)}.
     */
    public static void right(final Painter painter, final Paint paint, final float x, final float y) {
        for (int i = 0; i < 4; i++) {
            paint.paint(painter, new Rect(x + i, y + i, 1F, ARROW_LONG - i * 2));
        }
    }

    /**
     * Paints an arrowhead pointing down, with its top-left corner at {@code (x, y)}.
     */
    public static void down(final Painter painter, final Paint paint, final float x, final float y) {
        for (int i = 0; i < 4; i++) {
            paint.paint(painter, new Rect(x + i, y + i, ARROW_LONG - i * 2, 1F));
        }
    }
}
