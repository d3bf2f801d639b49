// Small working replacement for Mojang's brigadier command library (not the real one): only the members the project calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/** A text that may replace a span of the command line. */
public record Suggestion(StringRange range, String text) implements Comparable<Suggestion> {
    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    /** The line with the span replaced by this text. */
    public String apply(final String input) {
        return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length()));
    }

    /**
     * Ignores case; brigadier's compareTo is case-sensitive.
     */
    @Override
    public int compareTo(final Suggestion other) {
        return text.compareToIgnoreCase(other.text);
    }
}
