// Stand-in for Minecraft's Font (not the real game): only the members the project calls.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.StringDecomposer;

/**
 * Text measured (and drawn by {@link GuiGraphicsExtractor}) with java.awt's default font, sized so a line is 9
 * pixels high. Without a working java.awt font every code point is 6 pixels wide and text is drawn as boxes.
 */
public class Font {
    static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    public final int lineHeight = 9;
    public final int ascent;

    private final java.awt.Font[] fonts;
    final float baseline;

    public Font() {
        java.awt.Font[] made;
        float top;
        try {
            final java.awt.Font probe = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 100);
            final LineMetrics metrics = probe.getLineMetrics("Ag", CONTEXT);
            // Widths come from AWT's Dialog font scaled to a 9-pixel line, so they differ from the
            // game's glyph widths.
            final java.awt.Font plain = probe.deriveFont(100f * this.lineHeight / (metrics.getAscent() + metrics.getDescent()));
            made = new java.awt.Font[] {plain, plain.deriveFont(java.awt.Font.BOLD), plain.deriveFont(java.awt.Font.ITALIC),
                    plain.deriveFont(java.awt.Font.BOLD | java.awt.Font.ITALIC)};
            top = plain.getLineMetrics("Ag", CONTEXT).getAscent();
        } catch (final RuntimeException | LinkageError | InternalError noFonts) {
            made = null;
            top = 7f;
        }
        this.fonts = made;
        this.baseline = top;
        this.ascent = Math.round(top);
    }

    /** The width of plain text in pixels; legacy {@code §} codes take no room. */
    public int width(final String text) {
        return width(runs(text, Style.EMPTY));
    }

    /** The width of styled text in pixels. */
    public int width(final FormattedText text) {
        return width(runs(text, Style.EMPTY));
    }

    /** The longest start of plain text no wider than {@code maxWidth} pixels. */
    public String plainSubstrByWidth(final String text, final int maxWidth) {
        int end = text.length();
        while (end > 0 && this.width(text.substring(0, end)) > maxWidth) {
            end = text.offsetByCodePoints(end, -1);
        }
        return text.substring(0, end);
    }

    private int width(final List<Run> runs) {
        float width = 0;
        for (final Run run : runs) {
            width += this.advance(run);
        }
        return (int) Math.ceil(width);
    }

    /** The java.awt font for a style, or null without java.awt fonts. */
    java.awt.Font awt(final Style style) {
        return this.fonts == null ? null : this.fonts[(style.isBold() ? 1 : 0) + (style.isItalic() ? 2 : 0)];
    }

    float advance(final Run run) {
        final java.awt.Font font = this.awt(run.style());
        // Bold costs no extra width here, while the game adds a pixel per bold glyph.
        return font == null ? 6f * run.text().codePointCount(0, run.text().length())
                : (float) font.getStringBounds(run.text(), CONTEXT).getWidth();
    }

    static List<Run> runs(final String text, final Style base) {
        final Runs runs = new Runs();
        StringDecomposer.iterateFormatted(text, base, runs::accept);
        return runs.done();
    }

    static List<Run> runs(final FormattedText text, final Style base) {
        final Runs runs = new Runs();
        StringDecomposer.iterateFormatted(text, base, runs::accept);
        return runs.done();
    }

    /** Text in one style. */
    record Run(String text, Style style) {
    }

    /** Gathers code points into runs of equal style. */
    private static final class Runs {
        private final List<Run> runs = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();
        private Style style;

        boolean accept(final int position, final Style style, final int codePoint) {
            if (!style.equals(this.style)) {
                this.flush();
                this.style = style;
            }
            this.text.appendCodePoint(codePoint);
            return true;
        }

        private void flush() {
            if (!this.text.isEmpty()) {
                this.runs.add(new Run(this.text.toString(), this.style));
                this.text.setLength(0);
            }
        }

        List<Run> done() {
            this.flush();
            return this.runs;
        }
    }
}
