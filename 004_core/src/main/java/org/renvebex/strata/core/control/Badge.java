package org.renvebex.strata.core.control;

import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;

/**
 * Shared badge presentation: a count style, the {@code 99+} formatting, sizing and the filled
 * backdrop. Embedded by hosts that attach badges.
 */
public final class Badge {

    /** The default backdrop: a red notification fill. */
    public static final Paint DEFAULT_BACKGROUND = Paint.solid(0xFFD32F2F);

    /** The default padding. */
    public static final Insets DEFAULT_PADDING = new Insets(2, 1, 2, 1);

    private Paint background = DEFAULT_BACKGROUND;
    private TextStyle style = TextStyle.DEFAULT;
    private Insets padding = DEFAULT_PADDING;
    private int count;
    private TextSpan span = new TextSpan("", this.style);
    private float width;
    private float height;

    /** No badge text at counts below one, {@code 99+} beyond 99; otherwise the number. */
    public static String text(int count) {
        // Zero and negative counts give the empty string, and isShown hides the badge for them.
        if (count <= 0) {
            return "";
        }
        // Example: 150 gives "99+", 42 gives "42".
        return count > 99 ? "99+" : Integer.toString(count);
    }

    /** Applies the theme's {@code badge.*} keys, using the defaults for any absent one. */
    public void applyTheme(Theme theme) {
        // Each key falls back on its own, so a theme can override only the padding.
        this.background = theme.paintOr("badge.background", DEFAULT_BACKGROUND);
        this.style = theme.textStyleOr("badge.text", TextStyle.DEFAULT);
        this.padding = theme.insetsOr("badge.padding", DEFAULT_PADDING);
    }

    public int count() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** Whether the badge shows. */
    public boolean isShown() {
        return this.count > 0;
    }

    /** Measures the text and the padded pill for the frame's metrics. */
    public void measure(TextMetrics metrics) {
        // The span is rebuilt here only, so paint shows the text as of the last measure, not a
        // later setCount.
        this.span = new TextSpan(text(this.count), this.style);
        this.width = metrics.width(this.span) + this.padding.horizontal();
        this.height = metrics.lineHeight(this.style) + this.padding.vertical();
    }

    public float width() {
        return this.width;
    }

    public float height() {
        return this.height;
    }

    /** The badge pill for an anchor whose right and bottom edges it touches. */
    public Rect cornerAt(float right, float bottom) {
        // Anchors the pill by its bottom-right corner: right 100, bottom 20, a 24 by 14 pill
        // starts at (76, 6).
        return new Rect(right - this.width, bottom - this.height, this.width, this.height);
    }

    /** Paints the backdrop and text inside the pill. */
    public void paint(Painter painter, Rect rect) {
        if (!isShown()) {
            return;
        }
        this.background.paint(painter, rect);
        painter.text(this.span, rect.x() + this.padding.left(), rect.y() + this.padding.top());
    }
}
