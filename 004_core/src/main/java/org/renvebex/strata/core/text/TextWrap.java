package org.renvebex.strata.core.text;

import java.util.ArrayList;
import java.util.List;

import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;

/**
 * Wrapping and clipping of plain strings, breaking only between grapheme clusters.
 */
public final class TextWrap
{
    private TextWrap() {}

    /**
     * Splits {@code text} into lines no wider than {@code maxWidth} measured in {@code style}, as
     * {@link LineBreaks} chooses them; every {@code '\n'} starts a new line.
     *
     * @return the lines, in order, without their line breaks
     */
    public static List<String> wrap(String text, TextStyle style, float maxWidth, TextMetrics metrics)
    {
        final List<String> lines = new ArrayList<>();
        // Widths are measured on substrings of the whole text, so begin and end are absolute
        // offsets, not offsets within a line.
        final LineBreaks.Measure measure = (begin, end) -> width(text.substring(begin, end), style, metrics);
        final LineBreaks.Characters characters = Graphemes.of(text);

        int lineStart = 0;
        while (true) {
            // Every newline ends a line even when it fits, and text ending in a newline yields a
            // final empty line.
            final int newline = text.indexOf('\n', lineStart);
            final int lineEnd = newline < 0 ? text.length() : newline;

            int start = lineStart;
            // The loop body runs once even for an empty line, so an empty text or a blank line
            // still adds one empty string.
            do {
                final long row = LineBreaks.row(text, start, lineEnd, maxWidth, measure, characters);
                // The drawn end may fall before the next start, so characters between them, such
                // as break spaces, are left out of the line.
                lines.add(text.substring(start, LineBreaks.drawnEnd(row)));
                start = LineBreaks.end(row);
            } while (start < lineEnd);

            if (newline < 0) {
                return lines;
            }
            lineStart = newline + 1;
        }
    }

    /**
     * The length of the longest whole-cluster prefix of {@code text} that fits {@code maxWidth}, measured in
     * {@code style}; 0 when not even the first cluster fits.
     */
    public static int fittingPrefix(String text, TextStyle style, float maxWidth, TextMetrics metrics)
    {
        if (text.isEmpty()) {
            return 0;
        }
        final LineBreaks.Characters clusters = Graphemes.of(text);
        // The first cluster is tested alone so that a too-narrow width returns 0 without splitting
        // a cluster.
        int low = clusters.next(0);
        if (width(text.substring(0, low), style, metrics) > maxWidth) {
            return 0;
        }
        int high = text.length();
        // Binary search over cluster boundaries; low always fits.
        while (low < high) {
            // Rounding up with plus one keeps mid above low when the gap is one; snapping can
            // still land at or below low, so it is forced one cluster forward.
            int mid = Graphemes.snap(clusters, low + (high - low + 1) / 2);
            if (mid <= low) {
                mid = clusters.next(low);
            }
            if (width(text.substring(0, mid), style, metrics) <= maxWidth) {
                low = mid;
            } else {
                // Setting high to the boundary before mid leaves every tested boundary within low
                // to high, so the loop ends.
                high = clusters.previous(mid);
            }
        }
        return low;
    }

    private static float width(String text, TextStyle style, TextMetrics metrics)
    {
        return metrics.width(new TextSpan(text, style));
    }
}
