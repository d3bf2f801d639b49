package org.renvebex.strata.core.control;

import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.text.TextLine;

/**
 * The text-line placement and scroll engine: inset clipping, alignment, measured-width centering,
 * and a back-and-forth marquee for captions wider than their bounds. When both the region and the
 * measured extent are whole numbers, centering floors both halves, so the centered start never
 * lands on a fraction.
 */
public final class Caption {

    /** The inset caption clips to; null falls back to the content insets. */
    private Insets clip;

    /** Milliseconds of marquee period per pixel of overflow; 0 parks at the start. */
    private float scrollRate;

    /** The smallest marquee period in milliseconds. */
    private float scrollMinimum;

    private HorizontalAlignment alignment = HorizontalAlignment.CENTER;

    /** Places an extent of {@code size} within the space by the alignment; stretch starts like left. */
    public float place(float start, float space, float size) {
        // The switch covers every alignment, so a new constant will not compile until handled
        // here.
        return switch (this.alignment) {
            case LEFT, STRETCH -> start;
            case RIGHT -> start + space - size;
            case CENTER -> center(start, space, size);
        };
    }

    public void setAlignment(HorizontalAlignment alignment) {
        this.alignment = alignment;
    }

    /** Applies the theme's clip and scroll rules; absent keys clear the clip and stop scrolling. */
    public void applyTheme(Theme theme, String clipKey, String scrollKey, String scrollMinimumKey) {
        this.clip = theme.insets(clipKey).orElse(null);
        // Negative theme values are clamped to zero, which turns the marquee off.
        this.scrollRate = Math.max(0, theme.metricOr(scrollKey, 0));
        this.scrollMinimum = Math.max(0, theme.metricOr(scrollMinimumKey, 0));
    }

    /** Draws the line placed by its own width. */
    public boolean draw(Painter painter, TextLine line, Rect bounds, Insets padding, float y, long millis) {
        return draw(painter, line, bounds, padding, 0, line.width(), y, millis);
    }

    /** Draws the line placed by {@code width}, shifted by a leading offset. */
    public boolean draw(Painter painter, TextLine line, Rect bounds, Insets padding, float lead, float width, float y, long millis) {
        return draw(painter, line, bounds, padding, lead, 0, width, y, millis);
    }

    /**
     * Draws one caption clipped to the bounds less the padding (or the explicit clip) less the
     * trailing reserve, and returns whether the marquee currently scrolls (so the host can keep
     * ticking).
     */
    public boolean draw(Painter painter, TextLine line, Rect bounds, Insets padding, float lead, float trail, float width, float y, long millis) {
        // The trail reserve shrinks the right edge only; the left follows the placed start plus
        // lead.
        float clipRight = bounds.right() - (this.clip != null ? this.clip.right() : padding.right()) - trail;
        float left = start(bounds, padding, width) + lead;
        float space = Math.max(0, clipRight - left);
        float overflow = line.width() - space;
        // Text that fits draws unclipped and reports no scrolling.
        if (overflow <= 0) {
            line.draw(painter, left, y);
            return false;
        }
        float x = left;
        if (this.scrollRate > 0) {
            // The period grows with the overflow and never drops below the minimum or 1 ms, so the
            // division by period stays finite.
            double period = Math.max((double) overflow * this.scrollRate, Math.max(1.0, this.scrollMinimum));
            // Eases between 0 and 1 and back: the outer sine flattens the cosine so the text
            // lingers at both ends.
            double eased = (Math.sin(Math.PI / 2 * Math.cos(2 * Math.PI * millis / period)) / 2) + 0.5;
            double shift = eased * overflow;
            // Whole-pixel overflow floors the shift so scrolling text keeps to whole pixels.
            x -= (float) (overflow == Math.rint(overflow) ? Math.floor(shift) : shift);
        }
        float top = this.clip != null ? bounds.y() + this.clip.top() : bounds.y();
        float bottom = this.clip != null ? bounds.bottom() - this.clip.bottom() : bounds.bottom();
        // These fields hand the values to the prebuilt drawClipped callback, avoiding a new lambda
        // each frame; finally clears them so nothing stays referenced.
        this.painter = painter;
        this.line = line;
        this.lineX = x;
        this.lineY = y;
        try {
            painter.clipped(this.clipRect.at(left, top, space, Math.max(0, bottom - top)), this.drawClipped);
        } finally {
            this.painter = null;
            this.line = null;
        }
        // True even when millis sits at an end, so the host keeps ticking while any overflow
        // scrolls.
        return this.scrollRate > 0;
    }

    private Painter painter;
    private TextLine line;
    private float lineX;
    private float lineY;
    private final Runnable drawClipped = this::drawLine;
    private final RectCache clipRect = new RectCache();

    private void drawLine() {
        this.line.draw(this.painter, this.lineX, this.lineY);
    }

    /** The clip region's right edge (the trailing-reserve reference). */
    public float clipRight(Rect bounds, Insets padding) {
        return bounds.right() - (this.clip != null ? this.clip.right() : padding.right());
    }

    /**
     * The placed start of an extent of {@code width}, kept within the clip, so callers can paint
     * images at the pixel the text will start from.
     */
    public float start(Rect bounds, Insets padding, float width) {
        float clipLeft = bounds.x() + (this.clip != null ? this.clip.left() : padding.left());
        float clipRight = bounds.right() - (this.clip != null ? this.clip.right() : padding.right());
        // Too-wide text starts at the clip's left edge so its beginning stays visible.
        if (width > clipRight - clipLeft) {
            return clipLeft;
        }
        // Placement uses the padding area, then is clamped to the clip so the extent stays inside
        // it when it fits.
        float placed = place(bounds.x() + padding.left(), bounds.width() - padding.horizontal(), width);
        return Math.max(clipLeft, Math.min(placed, clipRight - width));
    }

    /**
     * Centers on whole pixels when both the space and the size are whole numbers; otherwise the
     * geometric center.
     */
    public static float center(float start, float space, float size) {
        if (space == Math.rint(space) && size == Math.rint(size)) {
            // Example: space 11 and size 4 give start + 5 - 2 = start + 3, while the geometric
            // center would be start + 3.5.
            return start + (float) (Math.floor(space / 2) - Math.floor(size / 2));
        }
        return start + (space - size) * 0.5f;
    }
}
