package org.renvebex.strata.core.text;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.renvebex.strata.api.text.StyleRun;
import org.renvebex.strata.api.text.TextHighlighter;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;

/**
 * The parsed, measured spans of a piece of text, rebuilt only when the text, base style, highlighter, or
 * {@code useRuns} changes — so the cursor and selection, which change every frame, never cost a re-parse.
 *
 * <p>Widths of whole runs are cached per {@link TextMetrics}.
 */
public final class StyledText {
    private String text = "";
    private TextStyle base = TextStyle.DEFAULT;
    private TextHighlighter highlighter = TextHighlighter.NONE;
    private boolean useRuns;
    private int count;
    private int[] starts = new int[4];
    private int[] ends = new int[4];
    private TextStyle[] styles = new TextStyle[4];
    /**
     * Widths start as zero, not NaN, but width() fills NaN before the first use for any metrics.
     */
    private float[] widths = new float[4]; // NaN = not measured for widthsFor
    private TextMetrics widthsFor;

    /**
     * Reparses when the text, base style, highlighter, or {@code useRuns} changed.
     *
     * @return whether a reparse happened
     */
    public boolean update(String text, TextStyle base, TextHighlighter highlighter, boolean useRuns) {
        // count > 0 forces the first call to parse even if it matches the initial empty text.
        if (text.equals(this.text) && base.equals(this.base) && highlighter == this.highlighter
            && useRuns == this.useRuns && count > 0) {
            return false;
        }
        this.text = text;
        this.base = base;
        this.highlighter = highlighter;
        this.useRuns = useRuns;
        count = 0;
        // Cleared so the next width() call refills widths with NaN; the counts changed, so the old
        // widths no longer apply.
        widthsFor = null;

        List<StyleRun> runs = useRuns && !text.isEmpty()
            ? Objects.requireNonNull(highlighter.highlight(text, base), "highlighter returned null") : List.of();
        int at = 0;
        for (StyleRun run : runs) {
            // Runs must come sorted and non-overlapping; a run starting before the previous end is
            // discarded, not trimmed.
            if (run == null || run.start() < at || run.end() <= run.start() || run.end() > text.length()) {
                continue; // drop out-of-range, overlapping, or degenerate runs rather than render garbage
            }
            if (run.start() > at) {
                add(at, run.start(), base);
            }
            add(run.start(), run.end(), run.style());
            at = run.end();
        }
        // Ensures at least one run, so empty text gets one empty base run and first() always has
        // an entry.
        if (at < text.length() || count == 0) {
            add(at, text.length(), base);
        }
        return true;
    }

    private void add(final int start, final int end, final TextStyle style) {
        if (count == starts.length) {
            // Capacity starts at 4 and count equals capacity here, so doubling is never zero.
            int grown = count * 2;
            starts = Arrays.copyOf(starts, grown);
            ends = Arrays.copyOf(ends, grown);
            styles = Arrays.copyOf(styles, grown);
            widths = Arrays.copyOf(widths, grown);
        }
        starts[count] = start;
        ends[count] = end;
        styles[count] = style;
        count++;
    }

    public String text() {
        return text;
    }

    /** Pixel width of the text between {@code from} and {@code to}, measuring and caching full runs. */
    public float width(TextMetrics metrics, int from, int to) {
        // Compared by identity; a different but equal metrics object still clears the cache.
        if (metrics != widthsFor) {
            widthsFor = metrics;
            Arrays.fill(widths, 0, count, Float.NaN);
        }
        float width = 0f;
        for (int i = first(from); i < count && starts[i] < to; i++) {
            int start = Math.max(from, starts[i]);
            int end = Math.min(to, ends[i]);
            if (start >= end) {
                continue;
            }
            // Only a whole run is cached; a partial run is measured fresh every time.
            if (start == starts[i] && end == ends[i]) {
                if (Float.isNaN(widths[i])) {
                    widths[i] = metrics.width(new TextSpan(text.substring(start, end), styles[i]));
                }
                width += widths[i];
            } else {
                width += metrics.width(new TextSpan(text.substring(start, end), styles[i]));
            }
        }
        return width;
    }

    /** The sliced, styled spans covering {@code from} to {@code to}. */
    public TextSpan[] spans(int from, int to) {
        int n = 0;
        int first = first(from);
        for (int i = first; i < count && starts[i] < to; i++) {
            if (Math.max(from, starts[i]) < Math.min(to, ends[i])) {
                n++;
            }
        }
        TextSpan[] spans = new TextSpan[n];
        n = 0;
        for (int i = first; i < count && starts[i] < to; i++) {
            int start = Math.max(from, starts[i]);
            int end = Math.min(to, ends[i]);
            if (start < end) {
                spans[n++] = new TextSpan(text.substring(start, end), styles[i]);
            }
        }
        return spans;
    }

    /** Cumulative left edges of {@code spans}, for hit-testing and cursor placement. */
    public static float[] offsets(TextMetrics metrics, TextSpan[] spans) {
        float[] offsets = new float[spans.length];
        float x = 0f;
        for (int i = 0; i < spans.length; i++) {
            offsets[i] = x;
            x += metrics.width(spans[i]);
        }
        return offsets;
    }

    /** Total advance of {@code spans}, from its last edge. */
    public static float extent(TextMetrics metrics, TextSpan[] spans, float[] offsets) {
        // Uses the cached left edge of the last span, so only that span is measured again.
        return spans.length == 0 ? 0f : offsets[spans.length - 1] + metrics.width(spans[spans.length - 1]);
    }

    /**
     * Index of the last run starting at or before index, 0 when none does; the +1 in mid prevents
     * an endless loop when high = low + 1.
     */
    private int first(int index) {
        int low = 0;
        int high = count - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (starts[mid] <= index) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }
}
