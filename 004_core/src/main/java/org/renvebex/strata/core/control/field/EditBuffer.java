package org.renvebex.strata.core.control.field;

// A mutable character buffer a masked editor works on. Indices are 0-based, just like String and StringBuilder.
interface EditBuffer {

    /**
     * Length in chars, not code points.
     */
    int length();

    char charAt(int index);

    // A counter bumped on every edit — lets callers tell whether anything actually changed.
    long changes();

    // --- Code-point queries ---

    default boolean isEmpty() {
        return this.length() == 0;
    }

    // The code point starting at index; an unpaired surrogate is returned as itself.
    default int codePointAt(final int index) {
        // A high surrogate at the last index has no partner and comes back alone.
        final char high = this.charAt(index);
        if (Character.isHighSurrogate(high) && index + 1 < this.length()) {
            final char low = this.charAt(index + 1);
            if (Character.isLowSurrogate(low)) {
                return Character.toCodePoint(high, low);
            }
        }
        return high;
    }

    // The code point ending at index - 1.
    default int codePointBefore(final int index) {
        // index must be at least 1; a low surrogate at index 0 lands at index - 1 alone.
        final char low = this.charAt(index - 1);
        if (Character.isLowSurrogate(low) && index - 2 >= 0) {
            final char high = this.charAt(index - 2);
            if (Character.isHighSurrogate(high)) {
                return Character.toCodePoint(high, low);
            }
        }
        return low;
    }

    default int codePointCount(final int start, final int end) {
        int count = 0;
        int i = start;
        // Stepping by charCount means a pair counts once and an unpaired surrogate once; a pair
        // straddling end still advances past it.
        while (i < end) {
            i += Character.charCount(this.codePointAt(i));
            count++;
        }
        return count;
    }

    default int offsetByCodePoints(final int index, final int codePoints) {
        int i = index;
        int n = 0;
        while (n < codePoints && i < this.length()) {
            i += Character.charCount(this.codePointAt(i));
            n++;
        }
        // Stops at the end of the buffer when fewer code points remain, so the result never
        // exceeds length().
        return Math.min(i, this.length());
    }

    // --- Raw mutators ---

    void insert(int index, CharSequence text);

    void insertCodePoint(int index, int codePoint);

    void delete(int start, int end);

    void clear();
}
