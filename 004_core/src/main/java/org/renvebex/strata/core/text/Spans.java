package org.renvebex.strata.core.text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;

/**
 * The {@link TextSpan} list behind rich text: the plain string it means, and the edits that keep it tidy.
 *
 * <p>A span list is kept <em>normal form</em> — no empty span, no two adjacent non-inline spans with the same
 * style — so that "same text" is a meaningful question rather than an artifact of how the list was built.
 */
public final class Spans {
    private Spans() {
    }

    /** {@code spans} as the one string a view shows, for labels, clipboards, and announcements. */
    public static String plain(List<TextSpan> spans) {
        // A single span's text is returned without copying.
        if (spans.size() == 1) {
            return spans.getFirst().text();
        }
        StringBuilder joined = new StringBuilder();
        for (TextSpan span : spans) {
            joined.append(span.text());
        }
        return joined.toString();
    }

    /** {@code spans} with no empty entry and no adjacent same-styled non-inline pair left in it. */
    public static List<TextSpan> normalize(List<TextSpan> spans) {
        List<TextSpan> out = new ArrayList<>(spans.size());
        for (TextSpan span : spans) {
            if (span.text().isEmpty()) {
                continue;
            }
            // Inline spans are never merged, even with an identical style, so each keeps its own
            // identity.
            if (!out.isEmpty() && !span.isInline() && !out.getLast().isInline()
                && out.getLast().style().equals(span.style())) {
                TextSpan last = out.removeLast();
                out.add(last.withText(last.text() + span.text()));
            } else {
                out.add(span);
            }
        }
        // The result is unmodifiable, so callers cannot break normal form afterwards.
        return List.copyOf(out);
    }

    /**
     * {@code spans} from character {@code start} to {@code end} of what they mean as a string, splitting a
     * span that straddles a bound and keeping each part's style. It leaves no empty span behind.
     */
    public static List<TextSpan> slice(List<TextSpan> spans, int start, int end) {
        List<TextSpan> out = new ArrayList<>();
        int offset = 0;
        for (TextSpan span : spans) {
            int spanEnd = offset + span.text().length();
            int from = Math.max(start, offset);
            int to = Math.min(end, spanEnd);
            // A span entirely outside [start, end) clamps to from >= to and is skipped; an empty
            // span is always skipped.
            if (from < to) {
                out.add(span.withText(span.text().substring(from - offset, to - offset)));
            }
            offset = spanEnd;
        }
        return out;
    }

    /**
     * {@code spans} with every character from {@code start} to {@code end} restyled by {@code change}, with
     * the boundary spans split so untouched characters keep their style.
     */
    public static List<TextSpan> restyle(List<TextSpan> spans, int start, int end, UnaryOperator<TextStyle> change) {
        List<TextSpan> out = new ArrayList<>(spans.size() + 2);
        int offset = 0;
        for (TextSpan span : spans) {
            String text = span.text();
            int spanEnd = offset + text.length();
            // Offsets are clamped into the span, so bounds outside the text, or start > end, leave
            // spans unchanged.
            int from = Math.clamp(start - offset, 0, text.length());
            int to = Math.clamp(end - offset, 0, text.length());
            if (from >= to) {
                out.add(span);
            } else {
                if (from > 0) {
                    out.add(span.withText(text.substring(0, from)));
                }
                out.add(span.withText(text.substring(from, to)).withStyle(change.apply(span.style())));
                if (to < text.length()) {
                    out.add(span.withText(text.substring(to)));
                }
            }
            offset = spanEnd;
        }
        // The output is not normalized; restyled pieces may sit beside equal-styled neighbours.
        return out;
    }

    /**
     * The style of the first span that ends after {@code offset}, or {@code fallback} when no span does.
     */
    public static TextStyle styleAt(final List<TextSpan> spans, final int offset, final TextStyle fallback) {
        int start = 0;
        for (TextSpan span : spans) {
            int end = start + span.text().length();
            // An offset on a boundary picks the following span; an offset at or past the end gets
            // fallback.
            if (offset < end) {
                return span.style();
            }
            start = end;
        }
        return fallback;
    }
}
