package org.renvebex.strata.core.text;

import java.util.ArrayList;
import java.util.List;

import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.text.TextSpan;

/// 
/// `_` mnemonic markers. A `_` is stripped from the displayed text and marks the following
/// character as the mnemonic (lowercased); `__` is a literal `_`, and a trailing `_` is kept.
/// Only the first marker in a label arms a mnemonic; later markers are only stripped.
/// 
/// @param plain    The displayed spans (markers removed)
/// @param marked   The displayed spans with the mnemonic character underlined
/// @param mnemonic The mnemonic character lowercased, or [#NONE]
@SuppressWarnings("unused")
public record Mnemonics(List<TextSpan> plain, List<TextSpan> marked, int mnemonic) {

    /// No mnemonic.
    public static final int NONE = -1;

    /// 
    /// The displayed spans and mnemonic code for raw text.
    /// 
    /// @param spans The raw spans
    /// @return The parsed label
    public static Mnemonics parse(final List<TextSpan> spans) {
        // labels without markers return their spans unchanged
        var any = false;

        for (final var span : spans) {
            // Inline spans are never scanned, so an underscore inside an element is not a marker.
            if (!span.isInline() && span.text().indexOf('_') >= 0) {
                any = true;
                break;
            }
        }
        if (!any) return new Mnemonics(spans, spans, NONE);

        final List<TextSpan> plain = new ArrayList<>(spans.size());
        // seeded at size + 2 because a mnemonic splits one span into leading, mark and
        // trailing pieces
        final List<TextSpan> marked = new ArrayList<>(spans.size() + 2);
        var mnemonic = NONE;

        for (final var span : spans) {
            if (span.isInline() || span.text().indexOf('_') < 0) {
                plain.add(span);
                marked.add(span);
                continue;
            }

            final var text = span.text();
            final var out = new StringBuilder(text.length());
            var markAt = -1;
            var markEnd = -1;

            for (var i = 0; i < text.length(); i++) {
                final var c = text.charAt(i);
                // A lone underscore at the end of a span's text is kept literally.
                if (c != '_' || i + 1 >= text.length()) {
                    out.append(c);
                    continue;
                }

                final var next = text.charAt(i + 1);
                if (next == '_') {
                    // `__` is a literal underscore
                    out.append('_');
                    i++;
                    continue;
                }

                // Reads a full code point, so a surrogate-pair mnemonic is lowercased and
                // underlined whole.
                final int codePoint = text.codePointAt(i + 1);
                // The marker is still stripped when it does not arm, because the loop does not
                // append it.
                if (mnemonic == NONE && markAt < 0) {
                    // only the first marker in the label arms; lowercased like the codes of [#of]
                    mnemonic = Character.toLowerCase(codePoint);
                    markAt = out.length();
                    markEnd = markAt + Character.charCount(codePoint);
                }
            }

            final var stripped = out.toString();

            // spans left empty are dropped
            if (stripped.isEmpty()) continue;

            final var strippedSpan = span.withText(stripped);
            plain.add(strippedSpan);

            if (markAt < 0) {
                marked.add(strippedSpan);
            } else {
                if (markAt > 0) marked.add(span.withText(stripped.substring(0, markAt)));
                // The underline covers only the mnemonic's code point, which is 1 or 2 chars.
                marked.add(new TextSpan(stripped.substring(markAt, markEnd), span.style().withUnderline(true)));
                if (markEnd < stripped.length()) marked.add(span.withText(stripped.substring(markEnd)));
            }
        }

        // a label without a mnemonic shares one list for plain and marked
        final var drawn = List.copyOf(plain);
        // List.copyOf gives immutable lists; with no mnemonic, plain and marked are the same
        // object.
        return new Mnemonics(drawn, mnemonic == NONE ? drawn : List.copyOf(marked), mnemonic);
    }

    /// 
    /// The mnemonic code for a key: the lowercased letter for `A`–`Z`, the digit character
    /// for `NUM_0`–`NUM_9`.
    /// 
    /// @param key The key
    /// @return The mnemonic code or [#NONE] for other keys
    public static int of(final Key key) {
        // Relies on Key declaring A..Z and NUM_0..NUM_9 contiguously and in order.
        if (key.compareTo(Key.A) >= 0 && key.compareTo(Key.Z) <= 0)
            return 'a' + (key.ordinal() - Key.A.ordinal());
        if (key.compareTo(Key.NUM_0) >= 0 && key.compareTo(Key.NUM_9) <= 0)
            return '0' + (key.ordinal() - Key.NUM_0.ordinal());
        return NONE;
    }

    /// 
    /// The first character of a label, lowercased.
    /// 
    /// @param spans The raw spans
    /// @return The first code point of the first non-empty text span lowercased, or [#NONE]
    /// when there is none
    public static int initial(final List<TextSpan> spans) {
        for (final var span : spans) {
            if (span.isInline() || span.text().isEmpty()) continue;
            return Character.toLowerCase(span.text().codePointAt(0));
        }
        return NONE;
    }
}
