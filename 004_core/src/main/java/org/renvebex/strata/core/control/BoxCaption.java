package org.renvebex.strata.core.control;

import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.core.text.MnemonicLine;
import org.renvebex.strata.core.text.TextLine;

/**
 * The shared box-and-caption layout: the box, the caption to its right (or left when
 * right-to-left), the mnemonic line and the geometry.
 */
public final class BoxCaption {

    private final float gap;

    private MnemonicLine caption = MnemonicLine.EMPTY;

    private MnemonicLine disabledCaption = MnemonicLine.EMPTY;

    private float captionWidth;

    private float captionHeight;

    private float boxWidth;

    private float boxHeight;

    private final RectCache box = new RectCache();

    public BoxCaption(float gap) {
        this.gap = gap;
    }

    /** Measures both caption variants; returns the caption line height. */
    public float measureCaption(
            Text text, TextStyle style, TextStyle disabledStyle, TextMetrics metrics) {
        this.caption = MnemonicLine.of(text, style, metrics);
        this.disabledCaption = MnemonicLine.of(text, disabledStyle, metrics);
        // The wider of the two variants is kept so toggling enabled never shifts the layout.
        this.captionWidth = Math.max(this.caption.plain().width(), this.disabledCaption.plain().width());
        this.captionHeight = Math.max(this.caption.plain().height(), this.disabledCaption.plain().height());
        return this.captionHeight;
    }

    /** The caption's mnemonic. */
    public int mnemonic() {
        return this.caption.mnemonic();
    }

    /** Records the box size and returns the size of box and caption together. */
    public Size size(float width, float height) {
        this.boxWidth = width;
        this.boxHeight = height;
        // With no caption the gap is dropped too: a 16-wide box alone reports 16, not 16 plus the
        // gap.
        float total = this.caption.plain().isEmpty() ? width : width + this.gap + this.captionWidth;
        return new Size(total, Math.max(height, this.captionHeight));
    }

    /** The box rectangle within the content area. */
    public Rect box(Rect bounds, boolean rightToLeft) {
        // The box is centered vertically in the bounds, and mirrored to the right edge when
        // right-to-left.
        float middle = bounds.y() + bounds.height() * 0.5f;
        return this.box.at(
                rightToLeft ? bounds.right() - this.boxWidth : bounds.x(),
                middle - this.boxHeight * 0.5f,
                this.boxWidth,
                this.boxHeight);
    }

    /** The first-baseline for the given control height. */
    public float baseline(float height) {
        if (this.caption.plain().isEmpty()) {
            // NaN marks a control with no text baseline.
            return Float.NaN;
        }
        // Baseline of the vertically centered caption: height 30, caption 14 with baseline 11
        // gives 15 - 7 + 11 = 19.
        return height * 0.5f - this.captionHeight * 0.5f + this.caption.plain().baseline();
    }

    /**
     * Paints the caption to the right of the box, or to its left when right-to-left. The mnemonic
     * form is painted when {@code showMnemonic} is set; disabled reads from the disabled variant.
     */
    public void paintCaption(Painter painter, Rect bounds, boolean enabled, boolean showMnemonic, boolean rightToLeft) {
        if (this.caption.plain().isEmpty()) {
            return;
        }
        float middle = bounds.y() + bounds.height() * 0.5f;
        TextLine line = (enabled ? this.caption : this.disabledCaption).line(showMnemonic);
        // Right-to-left mirrors the caption across the box and gap, measured from the right edge
        // by the line's own width.
        float x = rightToLeft
                ? bounds.right() - this.boxWidth - this.gap - line.width()
                : bounds.x() + this.boxWidth + this.gap;
        line.draw(painter, x, middle - this.captionHeight * 0.5f);
    }
}
