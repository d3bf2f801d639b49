package org.renvebex.strata.api.text;

import java.util.List;

/**
 * Provides syntax highlighting for the text.
 */
@FunctionalInterface
public interface TextHighlighter {

    /**
     * No highlighting.
     */
    TextHighlighter NONE = (text, base) -> List.of();

    /**
     * Provides style assignments to ranges of a string.
     *
     * @param text the string being painted
     * @param base the style of unmatched text
     * @return style assignments for matched ranges instead of the base style
     */
    List<StyleRun> highlight(final String text, final TextStyle base);
}
