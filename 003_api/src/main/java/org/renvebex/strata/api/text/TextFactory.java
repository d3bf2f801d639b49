package org.renvebex.strata.api.text;

import java.util.List;
import java.util.Locale;

/**
 * Creates {@link Text}.
 */
public interface TextFactory {

    /**
     * Creates an empty piece of text.
     */
    Text empty();

    /**
     * Creates a piece of text from the given string with the default style.
     */
    Text of(final String raw);

    /**
     * Creates a piece of text from the given string with the given style.
     */
    Text of(final String raw, final TextStyle style);

    /**
     * Creates a piece of text from the given translation key and arguments.
     */
    Text translatable(final String key, final Object... args);

    /**
     * Creates a piece of text from a counted translation key and arguments,
     * picking its variant from the plural category of the count.
     */
    Text plural(final String keyStem, final long count, final Object... args);

    /**
     * The plural category of the count in the locale.
     */
    PluralCategory pluralCategory(final Locale locale, final long count);

    /**
     * Joins pieces of text with each other without characters in between.
     */
    Text concat(final List<? extends Text> parts);

    /**
     * Joins pieces of text with the separator.
     */
    Text join(final Text separator, final Iterable<? extends Text> parts);

    /**
     * Creates a piece of text holding the inline element.
     */
    Text inline(final InlineElement element);

    /**
     * Creates a mutable builder for creating new pieces of text.
     */
    Text.Builder builder();
}
