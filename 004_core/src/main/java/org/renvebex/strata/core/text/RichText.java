package org.renvebex.strata.core.text;

import java.util.ArrayList;
import java.util.List;

import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;

/**
 * Measures a {@link TextSpan} line and the line-breaking, fitting, and ellipsizing built on it.
 *
 * <p>This is the {@link TextSpan} half of layout. Plain single-style text goes through {@link TextWrap}
 * instead; {@link #wrap} shares the {@link LineBreaks} search {@link TextWrap} uses, so the opportunities are
 * the same — only the measurement, and therefore the slicing, is looked up per span.
 */
public final class RichText {
    public static final String ELLIPSIS = "...";

    private RichText() {
    }

    /**
     * {@code spans} broken into lines no wider than {@code maxWidth}, with a new line at every {@code '\n'}.
     *
     * <p>With a single span that is not inline the plain search runs. Otherwise the spans are joined into one
     * string, broken, and each line is sliced back into spans carrying their original styles. An empty line is
     * returned empty, with no span standing in for it, on the plain path.
     */
    public static List<List<TextSpan>> wrap(List<TextSpan> spans, float maxWidth, TextMetrics metrics) {
        List<List<TextSpan>> lines = new ArrayList<>();
        // The plain path needs one style for the whole string; an inline span goes through the
        // joined path so it is never split as text.
        if (spans.size() == 1 && !spans.getFirst().isInline()) {
            TextSpan only = spans.getFirst();
            for (String line : TextWrap.wrap(only.text(), only.style(), maxWidth, metrics)) {
                // List.of() marks an empty line, such as one between two consecutive newlines.
                lines.add(line.isEmpty() ? List.of() : List.of(only.withText(line)));
            }
            return lines;
        }

        StringBuilder joined = new StringBuilder();
        // owner has one entry per UTF-16 char, so owners[i] is valid for any index into the joined
        // text.
        List<Integer> owner = new ArrayList<>(); // span index per char
        for (int i = 0; i < spans.size(); i++) {
            String text = spans.get(i).text();
            joined.append(text);
            for (int c = 0; c < text.length(); c++) {
                owner.add(i);
            }
        }

        String text = joined.toString();
        int[] owners = owner.stream().mapToInt(Integer::intValue).toArray();
        // Width is measured per span run, so a break fits the styles actually drawn.
        LineBreaks.Measure measure = (start, end) -> width(spans, owners, text, start, end, metrics);
        LineBreaks.Characters characters = Graphemes.of(text);

        int paragraphStart = 0;
        while (true) {
            int newline = text.indexOf('\n', paragraphStart);
            int paragraphEnd = newline < 0 ? text.length() : newline;

            int start = paragraphStart;
            // do-while emits at least one line per paragraph, so an empty paragraph still produces
            // an empty line.
            do {
                long row = LineBreaks.row(text, start, paragraphEnd, maxWidth, measure, characters);
                // drawnEnd may stop before end, which lets trailing break characters at a wrap be
                // dropped from the drawn line while still being consumed.
                lines.add(slice(spans, owners, text, start, LineBreaks.drawnEnd(row)));
                start = LineBreaks.end(row);
            } while (start < paragraphEnd);

            if (newline < 0) {
                return lines;
            }
            // Skipping past the newline keeps it out of every line.
            paragraphStart = newline + 1;
        }
    }

    /** The sum of span widths. */
    public static float width(List<TextSpan> line, TextMetrics metrics) {
        float width = 0f;
        for (TextSpan span : line) {
            width += metrics.width(span);
        }
        return width;
    }

    /** {@code line} cut so it fits {@code maxWidth}, the last kept span shortened with {@code "..."}. */
    public static List<TextSpan> ellipsize(final List<TextSpan> line, final float maxWidth, final TextMetrics metrics) {
        // An empty line has width 0, so it returns here for any non-negative maxWidth.
        if (width(line, metrics) <= maxWidth || line.isEmpty()) {
            return line;
        }
        List<TextSpan> kept = new ArrayList<>();
        float used = 0f;
        for (TextSpan span : line) {
            // The ellipsis is measured in each span's own style, since the dots take the style of
            // the span they end.
            float dots = metrics.width(new TextSpan(ELLIPSIS, span.style()));
            float spanWidth = metrics.width(span);
            if (used + spanWidth + dots <= maxWidth) {
                kept.add(span);
                used += spanWidth;
            } else if (used + dots <= maxWidth) {
                kept.add(shortened(span, maxWidth - used - dots, metrics));
                return kept;
            } else {
                // Not even the dots fit after the spans kept so far; the loop below backs off to
                // earlier spans.
                break;
            }
        }
        // Drops kept spans from the end until the dots fit after the rest, shortening the span
        // that receives them; if none fits, the result is empty.
        while (!kept.isEmpty()) {
            TextSpan last = kept.removeLast();
            float before = width(kept, metrics);
            float dots = metrics.width(new TextSpan(ELLIPSIS, last.style()));
            if (before + dots <= maxWidth) {
                kept.add(shortened(last, maxWidth - before - dots, metrics));
                return kept;
            }
        }
        return List.of();
    }

    private static TextSpan shortened(final TextSpan span, final float width, final TextMetrics metrics) {
        if (span.isInline()) {
            // An inline span cannot be cut into, so it is replaced by the dots alone.
            return new TextSpan(ELLIPSIS, span.style());
        }
        int fit = TextWrap.fittingPrefix(span.text(), span.style(), width, metrics);
        return new TextSpan(span.text().substring(0, fit) + ELLIPSIS, span.style());
    }

    // The width of text[start, end) of the joined string, measuring each run of characters owned by one span
    // with that span's style.
    private static float width(
        List<TextSpan> spans, int[] owners, String text, int start, int end, TextMetrics metrics
    ) {
        float width = 0f;
        for (int i = start; i < end; ) {
            int span = owners[i];
            int j = i;
            while (j < end && owners[j] == span) {
                j++;
            }
            width += metrics.width(spans.get(span).withText(text.substring(i, j)));
            i = j;
        }
        return width;
    }

    // One line's spans: text[start, end) of the joined string cut at span boundaries, each piece keeping its
    // span's style.
    private static List<TextSpan> slice(
        List<TextSpan> spans, int[] owners, String text, int start, int end
    ) {
        List<TextSpan> line = new ArrayList<>();
        for (int i = start; i < end; ) {
            int span = owners[i];
            int j = i;
            while (j < end && owners[j] == span) {
                j++;
            }
            line.add(spans.get(span).withText(text.substring(i, j)));
            i = j;
        }
        return line;
    }
}
