package org.renvebex.strata.core.text;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;

import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.core.paint.CanvasPainter;

/**
 * Splits logical text into visual text runs and reverses only right-to-left runs.
 * <p>
 * This keeps embedded left-to-right runs in their original reading direction while making RTL text line order match the visual output.
 */
public final class BidiRuns {

    private static final boolean[] NONE = new boolean[0];

    private final List<TextSpan> spans;
    private final boolean[] rightToLeft;
    private final TextSpan[] reversed;

    private BidiRuns(final List<TextSpan> spans, final boolean[] rightToLeft, final TextSpan[] reversed) {
        this.spans = spans;
        this.rightToLeft = rightToLeft;
        this.reversed = reversed;
    }

    /**
     * Creates visual text runs from logical text.
     *
     * @param logical         logical spans
     * @param paragraphRtl    paragraph direction or {@code null} for automatic direction
     * @return resolved visual text runs
     */
    public static BidiRuns of(final List<TextSpan> logical, final Boolean paragraphRtl) {
        final var builder = new StringBuilder();
        for (final var span : logical) {
            builder.append(span.text());
        }

        final var plain = builder.toString();
        // Pure left-to-right text with no forced paragraph direction skips the Bidi analysis
        // entirely and keeps the logical spans unchanged, with an empty direction array.
        if (!Boolean.TRUE.equals(paragraphRtl) && !Bidi.requiresBidi(plain.toCharArray(), 0, plain.length())) {
            return new BidiRuns(logical, NONE, null);
        }

        final var direction = paragraphRtl == null ? Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT : paragraphRtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT;
        final var bidi = new Bidi(plain, direction);
        // Even with bidi characters present, a paragraph that resolves entirely to left-to-right
        // needs no reordering.
        if (bidi.isLeftToRight()) {
            return new BidiRuns(logical, NONE, null);
        }

        final var pieces = new ArrayList<TextSpan>();
        final var levels = new ArrayList<Integer>();
        var index = 0;
        // Each logical span is cut into maximal runs of one embedding level, so a run never
        // crosses a span boundary and keeps its own style.
        for (final var span : logical) {
            final var end = index + span.text().length();
            var start = index;
            while (start < end) {
                final var level = bidi.getLevelAt(start);
                var next = start + 1;
                while (next < end && bidi.getLevelAt(next) == level) {
                    next++;
                }
                // A span covered by a single level is reused as is; only partial runs get a new
                // span with the substring text.
                pieces.add(start == index && next == end ? span : span.withText(plain.substring(start, next)));
                levels.add(level);
                start = next;
            }
            index = end;
        }

        // Indices are boxed into an Object array because reorderVisually permutes objects;
        // afterwards each slot holds the logical index of the run shown at that visual position.
        final var order = new Object[pieces.size()];
        final var bytes = new byte[pieces.size()];
        for (var i = 0; i < order.length; i++) {
            order[i] = i;
            bytes[i] = levels.get(i).byteValue();
        }

        Bidi.reorderVisually(bytes, 0, order, 0, order.length);

        final var resolved = new ArrayList<TextSpan>(order.length);
        final var rtl = new boolean[order.length];
        final var fallback = new TextSpan[order.length];
        for (var i = 0; i < order.length; i++) {
            final var offset = (Integer) order[i];
            final var span = pieces.get(offset);
            resolved.add(span);
            // Odd embedding levels are right-to-left, even levels left-to-right.
            rtl[i] = (levels.get(offset) & 1) == 1;
            // Inline spans are never reversed; right-to-left text runs get a precomputed reversed
            // copy used when drawing.
            fallback[i] = rtl[i] && !span.isInline() ? span.withText(reverse(span.text())) : span;
        }

        return new BidiRuns(List.copyOf(resolved), rtl, fallback);
    }

    /**
     * Returns visual spans.
     *
     * @return visual spans
     */
    public List<TextSpan> spans() {
        return this.spans;
    }

    /**
     * Checks whether a span is right-to-left.
     *
     * @param index span index
     * @return {@code true} when the span is right-to-left
     */
    public boolean isRightToLeft(final int index) {
        // Indices past the array, including every index when the text needed no reordering, count
        // as left-to-right.
        return index < this.rightToLeft.length && this.rightToLeft[index];
    }

    /**
     * Draws a span, using the reversed fallback text for right-to-left runs.
     *
     * @param painter painter
     * @param index   span index
     * @param x       x coordinate
     * @param y       y coordinate
     */
    public void draw(final Painter painter, final int index, final float x, final float y) {
        final var span = this.spans.get(index);
        // Left-to-right runs and inline elements draw their span directly; canvas painters get
        // both the logical and reversed text, other painters only the reversed one.
        if (!isRightToLeft(index) || span.isInline()) {
            painter.text(span, x, y);
        } else if (painter instanceof final CanvasPainter canvas) {
            canvas.rightToLeftText(span, this.reversed[index], x, y);
        } else {
            painter.text(this.reversed[index], x, y);
        }
    }

    /**
     * Reverses visual text order while keeping grapheme clusters and surrogate pairs intact.
     *
     * @param text text to reverse
     * @return reversed text
     */
    static String reverse(final String text) {
        final var graphemes = Graphemes.of(text);
        final var result = new StringBuilder(text.length());
        var end = text.length();
        while (end > 0) {
            final var start = graphemes.previous(end);
            // Only a single code point is mirrored; multi-char grapheme clusters are copied whole
            // so combining marks stay attached to their base.
            if ((end - start == 1) || (end - start == 2 && Character.isHighSurrogate(text.charAt(start)))) {
                result.appendCodePoint(mirror(text.codePointAt(start)));
            } else {
                result.append(text, start, end);
            }
            end = start;
        }
        return result.toString();
    }

    /**
     * Swaps paired brackets, quotes and comparison signs so they face the right way once the run
     * is reversed; any other code point is returned unchanged.
     */
    private static int mirror(final int codePoint) {
        return switch (codePoint) {
            // @checkstyle:off
            case '(' -> ')';
            case ')' -> '(';
            case '[' -> ']';
            case ']' -> '[';
            case '{' -> '}';
            case '}' -> '{';
            case '<' -> '>';
            case '>' -> '<';
            case 0x00AB -> 0x00BB;
            case 0x00BB -> 0x00AB;
            case 0x2039 -> 0x203A;
            case 0x203A -> 0x2039;
            case 0x2264 -> 0x2265;
            case 0x2265 -> 0x2264;
            // @checkstyle:on
            default -> codePoint;
        };
    }
}
