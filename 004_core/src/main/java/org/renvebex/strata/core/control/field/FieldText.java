package org.renvebex.strata.core.control.field;

/**
 * Character classification and the filters fields apply to their text.
 */
final class FieldText {

    private FieldText() {
    }

    /** Whether the code point is a line breaking character (NEL and the Unicode line separators included). */
    static boolean isLineBreak(final int codePoint) {
        // '\n' to '\r' covers LF, VT, FF and CR in one range.
        return (codePoint >= '\n' && codePoint <= '\r') || codePoint == 0x85 || codePoint == 0x2028 || codePoint == 0x2029;
    }

    /** Whether the code point may be typed or inserted: not a control character and not a line separator. */
    static boolean isTypeable(final int codePoint) {
        // ISO control covers C0, DEL and C1, so tab, line breaks and NEL are all rejected here.
        return !Character.isISOControl(codePoint) && codePoint != 0x2028 && codePoint != 0x2029;
    }

    /** The text with non-typeable characters removed (the whole input when already clean). */
    static String singleLine(final String text) {
        // Scans for the first char to drop so clean input returns without copying.
        int i = 0;
        // Checks chars, not code points; surrogates are not ISO controls, so pairs pass through
        // whole.
        while (i < text.length() && isTypeable(text.charAt(i))) {
            i++;
        }
        if (i == text.length()) {
            return text;
        }
        final StringBuilder kept = new StringBuilder(text.length());
        kept.append(text, 0, i);
        for (; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (isTypeable(c)) {
                kept.append(c);
            }
        }
        return kept.toString();
    }

    /** The text with tabs and typeable characters kept, line breaks turned into '\n', and the rest removed. */
    static String lines(final String text) {
        int i = 0;
        while (i < text.length() && (isTypeable(text.charAt(i)) || text.charAt(i) == '\n' || text.charAt(i) == '\t')) {
            i++;
        }
        if (i == text.length()) {
            return text;
        }
        final StringBuilder kept = new StringBuilder(text.length());
        kept.append(text, 0, i);
        for (; i < text.length(); i++) {
            final char c = text.charAt(i);
            // A CR followed by LF is skipped so the pair makes one '\n', not two.
            if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                continue; // A '\r\n' pair drops its carriage return, leaving the '\n' below.
            }
            // Lone CR, VT, FF, NEL and the Unicode separators each become a single '\n'.
            if (isLineBreak(c)) {
                kept.append('\n');
            } else if (c == '\t' || isTypeable(c)) {
                kept.append(c);
            }
        }
        return kept.toString();
    }

    /** The text with line breaks removed (the whole input when already clean). */
    static String withoutLineBreaks(final String text) {
        int i = 0;
        while (i < text.length() && !isLineBreak(text.charAt(i))) {
            i++;
        }
        if (i == text.length()) {
            return text;
        }
        final StringBuilder kept = new StringBuilder(text.length());
        kept.append(text, 0, i);
        for (; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (!isLineBreak(c)) {
                kept.append(c);
            }
        }
        return kept.toString();
    }
}
