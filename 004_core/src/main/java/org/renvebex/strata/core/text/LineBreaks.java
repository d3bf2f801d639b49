package org.renvebex.strata.core.text;

///
/// Greedy wrap-row building.
///
/// A row runs from a start offset to a limit (the paragraph/pending end): as much content as fits,
/// then, when more follows and the wrap width is finite, back to the last whitespace (trailing
/// whitespace is not drawn). A single token wider than the row falls back to a grapheme-based
/// per-cluster break. An infinite width — single-line mode — puts everything on one row, so one
/// algorithm serves both modes.
///
/// The fit is found by a forward probe (doubling steps) from the row start to the first
/// overflowing boundary, then a binary search back to the last fitting one.
///
@SuppressWarnings("unused")
public final class LineBreaks {

    private LineBreaks() {
    }

    ///
    /// Run advance measurement.
    ///
    @FunctionalInterface
    public interface Measure {
        ///
        /// The advance of the half-open run `[start, end)`.
        ///
        /// @param start The run start offset
        /// @param end   The run end offset
        /// @return The run advance
        float width(int start, int end);
    }

    ///
    /// Grapheme boundary queries over the text being broken (see [Graphemes]).
    ///
    public interface Characters {
        ///
        /// The next cluster boundary strictly after `index`.
        ///
        /// @param index The probe offset
        /// @return The boundary (capped at the text length)
        int next(int index);

        ///
        /// The previous cluster boundary strictly before `index`.
        ///
        /// @param index The probe offset
        /// @return The boundary (`0` at the text start)
        int previous(int index);
    }

    /// The initial forward probe step, in chars.
    private static final int FIRST_PROBE = 32;

    ///
    /// The row starting at `start` within the limit `end`.
    ///
    /// @param text     The text being broken
    /// @param start    The row start offset (a cluster boundary)
    /// @param end      The row limit (the paragraph/pending end)
    /// @param maxWidth The row width in pixels (`Float.POSITIVE_INFINITY` for no wrapping)
    /// @param measure  The run measurer
    /// @param characters The cluster table (see [Graphemes])
    /// @return The packed row: the next row start in the high 32 bits and the drawn end in
    /// the low 32 (see [#end], [#drawnEnd]). The next start always advances; when `maxWidth`
    /// cannot hold one cluster that cluster stands on the row alone, so wrapping terminates.
    public static long row(final CharSequence text, final int start, final int end,
                           final float maxWidth, final Measure measure, final Characters characters) {
        // An infinite width or an empty range yields a single row that reaches the limit.
        if (start >= end || Float.isInfinite(maxWidth)) return pack(end, end);

        // the first cluster always stays on the row; probe forward, then binary search for the
        // last fitting boundary
        var low = Math.min(end, characters.next(start));
        var high = end;
        if (measure.width(start, low) <= maxWidth) {
            var step = FIRST_PROBE;

            while (low < end) {
                // Probe targets are rounded down to a cluster boundary, so a split cluster is
                // never measured.
                var probe = end - low <= step
                        // probes land on cluster boundaries
                        ? end : characters.previous(characters.next(low + step));

                // Rounding can land at or before low when a cluster is longer than the step; step
                // one cluster instead.
                if (probe <= low) probe = characters.next(low);

                if (measure.width(start, probe) > maxWidth) {
                    high = characters.previous(probe);
                    break;
                }

                low = probe;
                // Doubling is capped near 2^29 so the step never overflows an int.
                step = step > (1 << 29) ? step : step * 2;
            }

            while (low < high) {
                // overshoot only above `low`, so the search always advances
                var mid = low + (high - low + 1) / 2;
                mid = mid >= end ? end : characters.previous(characters.next(mid));
                if (mid <= low) mid = Math.min(high, characters.next(low));

                if (measure.width(start, mid) <= maxWidth) low = mid;
                else high = characters.previous(mid);
            }
        }
        final var fit = low;

        // Everything up to the limit fits, so no trailing whitespace is trimmed.
        if (fit >= end) return pack(end, end);

        if (Character.isWhitespace(Character.codePointAt(text, fit))) {
            // the next row starts after this whitespace run; drawing stops before the
            // whitespace preceding the fit
            var nextStart = fit;
            while (nextStart < end && Character.isWhitespace(Character.codePointAt(text, nextStart)))
                nextStart += Character.charCount(Character.codePointAt(text, nextStart));

            // Whitespace at the fit point is consumed into this row and never starts the next one.
            return pack(nextStart, trimmed(text, start, fit));
        }

        // break after the last whitespace before the fit
        for (var i = fit; i > start; i -= Character.charCount(Character.codePointBefore(text, i))) {
            if (Character.isWhitespace(Character.codePointBefore(text, i))) {
                // The next row starts just after the whitespace; the drawn end drops the
                // whitespace run before it.
                return pack(i, trimmed(text, start, i));
            }
        }

        // no whitespace in the row: break the token at its last fitting boundary, or hold one
        // cluster over the width when not even the first fits
        return pack(fit, fit);
    }

    ///
    /// The next row start encoded in packed [#row] output.
    ///
    /// @param row The packed row
    /// @return The next row start offset
    public static int end(final long row) {
        return (int) (row >>> 32);
    }

    ///
    /// The drawn end encoded in packed [#row] output (whitespace hidden by the break excluded).
    ///
    /// @param row The packed row
    /// @return The drawn end offset
    public static int drawnEnd(final long row) {
        return (int) row;
    }

    private static long pack(final int end, final int drawnEnd) {
        // The mask keeps a negative drawnEnd from sign-extending into the high half.
        return ((long) end << 32) | (drawnEnd & 0xffff_ffffL);
    }

    /// The index moved back past the whitespace preceding it, never below `start`.
    private static int trimmed(final CharSequence text, final int start, int index) {
        while (index > start && Character.isWhitespace(Character.codePointBefore(text, index)))
            index -= Character.charCount(Character.codePointBefore(text, index));
        return index;
    }
}
