package org.renvebex.strata.api.theme;

import java.util.Objects;

import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;

/**
 * A stroked border: an ARGB color and the width of each edge.
 *
 * <p>A zero-width border draws nothing, whatever its color.
 */
public record Border(int argb, Insets widths) {

    /** No border: transparent and zero-width. */
    public static final Border NONE = new Border(0, Insets.NONE);

    /**
     * Only the widths are checked; any int is a valid ARGB color, including zero.
     */
    public Border {
        Objects.requireNonNull(widths, "widths");
    }

    /**
     * A uniform border.
     *
     * @param width the width on every edge
     */
    public static Border of(final int argb, final float width) {
        return new Border(argb, Insets.of(width));
    }

    /** Whether this border would draw a mark: visible color and a positive width. */
    public boolean isVisible() {
        return argb >>> 24 != 0 && (widths.horizontal() > 0 || widths.vertical() > 0);
    }

    /** Stroke this border along the inside edges of {@code rect}. */
    public void paint(final Painter painter, final Rect rect) {
        if (!isVisible()) {
            return;
        }

        // Top and bottom are clamped so together they never exceed the height; e.g. height 10 with
        // top 8 and bottom 8 gives top 8, bottom 2.
        final float top = Math.min(widths.top(), rect.height());

        final float bottom = Math.min(widths.bottom(), rect.height() - top);

        // The sides fill only this band between top and bottom, so corners are never painted
        // twice.
        final var middle = rect.height() - top - bottom;

        if (top > 0) {
            painter.fill(new Rect(rect.x(), rect.y(), rect.width(), top), argb);
        }

        if (bottom > 0) {
            painter.fill(new Rect(rect.x(), rect.bottom() - bottom, rect.width(), bottom), argb);
        }

        if (middle > 0) {
            // Left is clamped to the width and right to what remains, so overlapping sides cannot
            // spill past the rectangle.
            final float left = Math.min(widths.left(), rect.width());
            final float right = Math.min(widths.right(), rect.width() - left);

            if (left > 0) {
                painter.fill(new Rect(rect.x(), rect.y() + top, left, middle), argb);
            }

            if (right > 0) {
                painter.fill(new Rect(rect.right() - right, rect.y() + top, right, middle), argb);
            }
        }
    }

}
