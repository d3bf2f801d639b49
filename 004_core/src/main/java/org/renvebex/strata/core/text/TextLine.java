package org.renvebex.strata.core.text;

import java.util.List;

import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;

/**
 * One laid out row of text. The spans are put in visual order by {@link BidiRuns}, then placed left to right, each
 * one vertically centred in the line.
 */
public final class TextLine
{
    /**
     * A line with nothing on it.
     */
    public static final TextLine EMPTY = new TextLine(List.of(), BidiRuns.of(List.of(), null), null, new float[0],
            new float[0], 0f, 0f, Float.NaN);

    private final List<TextSpan> spans;
    private final BidiRuns runs;
    /**
     * The paragraph direction the caller forced ({@code true} for right to left), or {@code null} when
     * {@link BidiRuns} decides it from the content.
     */
    private final Boolean paragraph;
    private final float[] offsets, tops;
    private final float width, height, baseline;

    private TextLine(List<TextSpan> spans, BidiRuns runs, Boolean paragraph, float[] offsets, float[] tops,
                     float width, float height, float baseline)
    {
        this.spans = spans;
        this.runs = runs;
        this.paragraph = paragraph;
        this.offsets = offsets;
        this.tops = tops;
        this.width = width;
        this.height = height;
        this.baseline = baseline;
    }

    /**
     * Lays out {@code text}, resolved against the style {@code base}.
     */
    public static TextLine of(Text text, TextStyle base, TextMetrics metrics)
    {
        return of(text.resolve(base), base, metrics);
    }

    /**
     * As {@link #of(Text, TextStyle, TextMetrics)}, with the paragraph direction given by {@code rightToLeft}
     * instead of taken from the content.
     */
    public static TextLine of(Text text, TextStyle base, TextMetrics metrics, boolean rightToLeft)
    {
        return of(text.resolve(base), base, metrics, rightToLeft);
    }

    /**
     * Lays out spans given in logical order.
     */
    public static TextLine of(List<TextSpan> spans, TextStyle base, TextMetrics metrics)
    {
        return of(spans, base, metrics, null);
    }

    /**
     * As {@link #of(List, TextStyle, TextMetrics)}, with the paragraph direction given by {@code rightToLeft}.
     */
    public static TextLine of(List<TextSpan> spans, TextStyle base, TextMetrics metrics, boolean rightToLeft)
    {
        return of(spans, base, metrics, Boolean.valueOf(rightToLeft));
    }

    private static TextLine of(List<TextSpan> logical, TextStyle base, TextMetrics metrics, Boolean paragraph)
    {
        final BidiRuns runs = BidiRuns.of(logical, paragraph);
        final List<TextSpan> spans = runs.spans();

        final InlineMetrics inline = InlineMetrics.of(metrics);
        final float textHeight = inline.textHeight(spans, base);
        final float height = inline.lineHeight(spans, base);

        final float[] offsets = new float[spans.size()];
        final float[] tops = new float[spans.size()];
        float x = 0;
        for (int i = 0; i < spans.size(); i++) {
            final TextSpan span = spans.get(i);
            offsets[i] = x;
            // Inline elements are centred on their own height, text spans on the shared text band
            // height. Example: a 20 high line with a 12 high text band gives a top of 4.
            tops[i] = (height - (span.isInline() ? inline.height(span) : textHeight)) * 0.5f;
            // Each span starts where the previous one ended, so x ends as the full advance of the
            // line.
            x += inline.width(span);
        }
        // The text band is centred in the line; the baseline lies one ascent below its top.
        final float baseline = (height - textHeight) * 0.5f + inline.ascent(base);
        // The logical order is kept, not the visual order, so ellipsize can lay the spans out
        // again through BidiRuns.
        return new TextLine(List.copyOf(logical), runs, paragraph, offsets, tops, x, height, baseline);
    }

    public List<TextSpan> spans()
    {
        return this.spans;
    }

    /**
     * The full, unclipped advance of the line.
     */
    public float width()
    {
        return this.width;
    }

    /**
     * The height of the line.
     */
    public float height()
    {
        return this.height;
    }

    /**
     * The distance from the top of the line to the text baseline; {@code NaN} for {@link #EMPTY}.
     */
    public float baseline()
    {
        return this.baseline;
    }

    /**
     * Whether the line carries anything to draw.
     */
    public boolean isEmpty()
    {
        return this.spans.isEmpty();
    }

    /**
     * This line clipped to {@code maxWidth} with an ellipsis, or this line itself if it already fits.
     */
    public TextLine ellipsize(float maxWidth, TextStyle base, TextMetrics metrics)
    {
        if (this.width <= maxWidth) {
            return this;
        }
        // The forced paragraph direction, or null, is passed on so the clipped line keeps the
        // direction of this one.
        return of(RichText.ellipsize(this.spans, maxWidth, metrics), base, metrics, this.paragraph);
    }

    /**
     * Draws the line with its top left corner at ({@code x}, {@code y}).
     */
    public void draw(Painter painter, float x, float y)
    {
        // Offsets hold one entry per span in visual order, and the index is matched to the same
        // run in BidiRuns.
        for (int i = 0; i < this.offsets.length; i++) {
            this.runs.draw(painter, i, x + this.offsets[i], y + this.tops[i]);
        }
    }
}
