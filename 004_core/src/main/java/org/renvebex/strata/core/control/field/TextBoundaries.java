package org.renvebex.strata.core.control.field;

import java.text.BreakIterator;

import org.renvebex.strata.core.text.LineBreaks;

/**
 * The boundary logic of a {@link PlainBuffer}: caches the {@link BreakIterator}s against the
 * buffer's {@linkplain EditBuffer#changes() change counter}, so repeated movement and click
 * queries over unchanged text need no new analysis, and serves its character boundaries to
 * {@linkplain LineBreaks line breaking}. Secret buffers navigate per code point, which is all
 * that masked fields ever need.
 */
final class TextBoundaries implements LineBreaks.Characters {

    /** Measures the horizontal position of buffer indices. */
    @FunctionalInterface
    interface Offsets {

        /** The line-relative offset of {@code index} inside the edit line. */
        float x(int index);

    }

    private final EditBuffer buffer;
    private final PlainBuffer plain;
    private BreakIterator characters;
    private BreakIterator words;
    /**
     * Change count that the iterators were last set up for. -1 forces analysis on the first use.
     */
    private long synced;

    TextBoundaries(final PlainBuffer buffer) {
        this.buffer = buffer;
        // plain is null for secret buffers. Every iterator path checks this first, because sync
        // would fail on it.
        this.plain = buffer;
        this.synced = -1L;
    }

    TextBoundaries(final SecretBuffer buffer) {
        this.buffer = buffer;
        this.plain = null;
        this.synced = -1L;
    }

    private void sync() {
        // The iterators are rebuilt only when the buffer has changed since the last sync.
        if (this.synced == this.buffer.changes()) {
            return;
        }
        if (this.characters == null) {
            this.characters = BreakIterator.getCharacterInstance();
            this.words = BreakIterator.getWordInstance();
        }
        final String text = this.plain.toString();
        this.characters.setText(text);
        this.words.setText(text);
        this.synced = this.buffer.changes();
    }

    /**
     * The grapheme boundary at or before {@code index}, so a clamped index never lands inside
     * an emoji or combining sequence.
     */
    int snap(final int index) {
        final int length = this.buffer.length();
        final int clamped = Math.max(0, Math.min(length, index));
        if (this.plain != null) {
            // The ends are always boundaries, so no analysis is needed for them.
            if (clamped == 0 || clamped == length) {
                return clamped;
            }
            this.sync();
            return this.characters.isBoundary(clamped) ? clamped : this.characters.preceding(clamped);
        }
        // A secret field only avoids splitting a surrogate pair.
        if (clamped > 0 && clamped < length
                && Character.isLowSurrogate(this.buffer.charAt(clamped))
                && Character.isHighSurrogate(this.buffer.charAt(clamped - 1))) {
            return clamped - 1;
        }
        return clamped;
    }

    /** The start of the code point ending at {@code index}, or 0 when none precedes it. */
    int previousCodePoint(final int index) {
        // Steps back over a whole surrogate pair as one code point.
        return index <= 0 ? 0 : index - Character.charCount(this.buffer.codePointBefore(index));
    }

    /** The end of the code point starting at {@code index}, or the length when none follows. */
    int nextCodePoint(final int index) {
        final int length = this.buffer.length();
        return index >= length ? length : index + Character.charCount(this.buffer.codePointAt(index));
    }

    @Override
    public int previous(final int index) {
        if (this.plain == null || index <= 0) {
            return this.previousCodePoint(index);
        }
        this.sync();
        // Clamped because BreakIterator.preceding throws when the offset is past the text.
        final int at = Math.min(index, this.buffer.length());
        final int boundary = this.characters.preceding(at);
        return boundary == BreakIterator.DONE ? 0 : boundary;
    }

    @Override
    public int next(final int index) {
        final int length = this.buffer.length();
        if (this.plain == null || index >= length) {
            return this.nextCodePoint(index);
        }
        this.sync();
        // following() throws on a negative offset, so the index is raised to 0 first.
        final int boundary = this.characters.following(Math.max(0, index));
        return boundary == BreakIterator.DONE ? length : boundary;
    }

    /**
     * The start of the word at or before {@code index}: movement skips whitespace and line
     * breaks back to the word before them and then to that word's start.
     */
    int previousWordStart(final int index) {
        if (this.plain == null) {
            return 0;
        }
        this.sync();
        int start = Math.min(index, this.buffer.length());
        // Whitespace and line breaks before the index are skipped first. The word body is taken
        // only after that.
        while (start > 0) {
            final int previous = this.wordBefore(start);
            final int kind = this.kind(previous, start);
            if (kind == SPACE || kind == LINE) {
                start = previous;
            } else {
                break;
            }
        }
        if (start == 0) {
            return 0;
        }
        final int body = this.wordBefore(start);
        final int bodyKind = this.kind(body, start);
        start = body;
        // A run of adjacent symbol segments is passed over as one.
        while (bodyKind == OTHER && start > 0) {
            final int previous = this.wordBefore(start);
            if (this.kind(previous, start) != OTHER) {
                break;
            }
            start = previous;
        }
        return start;
    }

    /** The end of the word at or after {@code index}: the mirror of {@link #previousWordStart}. */
    int nextWordEnd(final int index) {
        final int length = this.buffer.length();
        if (this.plain == null) {
            return length;
        }
        this.sync();
        int end = Math.max(0, index);
        while (end < length) {
            final int following = this.wordAfter(end);
            final int kind = this.kind(end, following);
            if (kind == SPACE || kind == LINE) {
                end = following;
            } else {
                break;
            }
        }
        if (end >= length) {
            return length;
        }
        final int stop = this.wordAfter(end);
        final int bodyKind = this.kind(end, stop);
        end = stop;
        while (bodyKind == OTHER && end < length) {
            final int following = this.wordAfter(end);
            if (this.kind(end, following) != OTHER) {
                break;
            }
            end = following;
        }
        return end;
    }

    /**
     * The word spanning {@code index}, or the same character class around it: the selection of
     * a double click.
     *
     * @return the start and end offsets
     */
    int[] wordAround(final int index) {
        final int length = this.buffer.length();
        if (length == 0) {
            return new int[]{0, 0};
        }
        if (this.plain == null) {
            return new int[]{0, length};
        }
        this.sync();
        int around = Math.max(0, Math.min(index, length));
        // A click at the end of a line moves onto the last character of that line. A click on an
        // empty line stays put.
        if ((around == length || this.buffer.charAt(around) == '\n') && around > 0
            && this.buffer.charAt(around - 1) != '\n') {
            // An empty line selects itself; anything else steps back onto its last character.
            around = this.previousCodePoint(around);
        }
        if (around == length || this.buffer.charAt(around) == '\n') {
            return new int[]{around, around};
        }
        // The start comes from the word boundary at or before the index. The end is the next
        // boundary after it.
        final int start = this.words.isBoundary(around) ? around : this.wordBefore(around);
        final int end = this.wordAfter(around);
        final int kind = this.kind(start, end);
        int selectionStart = start;
        int selectionEnd = end;
        if (kind == SPACE || kind == OTHER) {
            // Whitespace runs and symbol runs select as a group.
            int stepStart = selectionStart;
            while (stepStart > 0) {
                final int previous = this.wordBefore(stepStart);
                if (this.kind(previous, stepStart) != kind) {
                    break;
                }
                stepStart = previous;
            }
            int stepEnd = selectionEnd;
            while (stepEnd < length) {
                final int following = this.wordAfter(stepEnd);
                if (this.kind(stepEnd, following) != kind) {
                    break;
                }
                stepEnd = following;
            }
            selectionStart = stepStart;
            selectionEnd = stepEnd;
        }
        return new int[]{selectionStart, selectionEnd};
    }

    /**
     * The grapheme a click or vertical movement at {@code x} lands on, within
     * {@code [start, limit]}: a binary search over the grapheme boundaries, which assumes the
     * offsets grow monotonically.
     */
    int nearest(final int start, final int limit, final float x, final Offsets offsets) {
        // Positions at or left of 0 map to start. The left edge is taken as offset 0, not
        // offsets.x(start).
        if (x <= 0 || limit <= start) {
            return start;
        }
        int lo = start;
        float left = 0;
        int hi = limit;
        float right = offsets.x(limit);
        if (right <= x) {
            return limit;
        }
        while (true) {
            // The midpoint is snapped onto a grapheme boundary, so a result never splits a
            // cluster.
            int mid = this.previous(this.next(lo + (hi - lo) / 2));
            // When the snap falls back to lo, the search moves one grapheme forward so that it
            // still makes progress.
            if (mid <= lo) {
                mid = this.next(lo);
            }
            if (mid >= hi) {
                // The boundaries are adjacent now. The nearer edge wins, and a tie goes to hi.
                return x - left < right - x ? lo : hi;
            }
            final float midPixel = offsets.x(mid);
            if (midPixel <= x) {
                lo = mid;
                left = midPixel;
            } else {
                hi = mid;
                right = midPixel;
            }
        }
    }

    private int wordBefore(final int index) {
        final int boundary = this.words.preceding(index);
        return boundary == BreakIterator.DONE ? 0 : boundary;
    }

    private int wordAfter(final int index) {
        final int boundary = this.words.following(index);
        return boundary == BreakIterator.DONE ? this.buffer.length() : boundary;
    }

    private static final int SPACE = 0;
    private static final int LINE = 1;
    private static final int WORD = 2;
    private static final int OTHER = 3;

    private int kind(final int start, final int end) {
        // Only the first code point decides whether a segment is a line break or whitespace.
        // Otherwise any letter or digit in it makes it a word.
        final int first = this.buffer.codePointAt(start);
        if (first == '\n') {
            return LINE;
        }
        if (Character.isWhitespace(first)) {
            return SPACE;
        }
        for (int i = start; i < end; i = this.nextCodePoint(i)) {
            if (Character.isLetterOrDigit(this.buffer.codePointAt(i))) {
                return WORD;
            }
        }
        return OTHER;
    }

}
