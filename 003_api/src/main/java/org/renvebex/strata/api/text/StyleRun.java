package org.renvebex.strata.api.text;

import java.util.Objects;

/**
 * Assigns a style to a range of text.
 *
 * @param start the start of the range
 * @param end the end of the range
 * @param style the style of the range
 */
public record StyleRun(int start, int end, TextStyle style) {

    public StyleRun {
        Objects.requireNonNull(style, "style");
        // An empty run (start == end) is allowed; end is not checked against any text length here.
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("Bad run " + start + ".." + end);
        }
    }
}
