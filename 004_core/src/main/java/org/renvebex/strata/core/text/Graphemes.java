package org.renvebex.strata.core.text;

import java.text.BreakIterator;

///
/// Extended grapheme clusters — the user-perceived characters.
///
/// These are pure functions over any [CharSequence]; the boundary queries from [#of] suit
/// [LineBreaks#row].
///
/// Boundaries are delegated to the JRE's character `BreakIterator`: [BreakIterator#following]
/// returns the first boundary strictly after the requested offset.
///
public final class Graphemes {

    private Graphemes() {
    }

    ///
    /// Cluster boundaries of text.
    ///
    /// @param text The text to segment (must not be mutated while the result is in use)
    /// @return Boundary queries over the text
    public static LineBreaks.Characters of(final CharSequence text) {
        // Builds one iterator per call; the returned queries share it, so they are not meant for
        // concurrent use.
        final var iterator = BreakIterator.getCharacterInstance();
        // The iterator reads a snapshot, while length is the live sequence's length; mutating the
        // text would make the two disagree.
        iterator.setText(text.toString());
        final var length = text.length();

        return new LineBreaks.Characters() {
            @Override
            public int next(final int index) {
                // Indices at or past the end clamp to length instead of letting the iterator
                // throw.
                if (index >= length) return length;
                final var boundary = iterator.following(Math.max(0, index));
                return boundary == BreakIterator.DONE ? length : boundary;
            }

            @Override
            public int previous(final int index) {
                if (index <= 0) return 0;
                // preceding() requires an offset within the text, so the index is clamped to
                // length first.
                final var boundary = iterator.preceding(Math.min(index, length));
                return boundary == BreakIterator.DONE ? 0 : boundary;
            }
        };
    }

    ///
    /// Snap an insertion point to the boundary beginning the cluster that contains it.
    ///
    /// @param characters The cluster queries
    /// @param index      The raw insertion point
    /// @return The landing point (`0` for `index <= 0`)
    public static int snap(final LineBreaks.Characters characters, final int index) {
        if (index <= 0) return 0;
        // Finds the boundary just after the cluster that contains index - 1; if it equals index,
        // index is already a boundary.
        final var after = characters.next(index - 1);
        return after == index ? index : characters.previous(after);
    }

    ///
    /// The prefix of `codePoints` code points, without splitting a cluster.
    ///
    /// @param text       The text to cut
    /// @param codePoints The code point budget
    /// @return The boundary ending the longest cluster run within the budget (`0` when even the
    /// first cluster is over budget)
    public static int cut(final String text, final int codePoints) {
        if (codePoints <= 0) return 0;
        if (text.codePointCount(0, text.length()) <= codePoints) return text.length();

        // The budget counts code points, not chars; a surrogate pair uses one unit of the budget
        // but two chars.
        final var limit = text.offsetByCodePoints(0, codePoints);
        final var iterator = BreakIterator.getCharacterInstance();
        iterator.setText(text);
        // preceding() can return DONE (-1) when no earlier boundary exists; max turns that into 0.
        return iterator.isBoundary(limit) ? limit : Math.max(0, iterator.preceding(limit));
    }
}
