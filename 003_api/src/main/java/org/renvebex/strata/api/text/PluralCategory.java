package org.renvebex.strata.api.text;

import java.util.Locale;

import org.renvebex.strata.api.Strata;

/// Which plural form a counted quantity takes.
///
/// @see TextFactory#pluralCategory(Locale, long)
public enum PluralCategory {
    /// No items at all, where a language treats it apart.
    ZERO,
    /// Exactly one.
    ONE,
    /// Exactly two, where a language treats the pair apart.
    TWO,
    /// A few, where a language treats a small handful apart.
    FEW,
    /// Many, where a language treats a larger count apart.
    MANY,
    /// Anything else.
    OTHER;

    /// The variant of the message key this category selects.
    public String suffix() {
        // These strings are appended to message keys, so renaming one breaks every translation
        // that uses it.
        return switch (this) {
            case ZERO -> "zero";
            case ONE -> "one";
            case TWO -> "two";
            case FEW -> "few";
            case MANY -> "many";
            case OTHER -> "other";
        };
    }

    /// The category of a count in a locale.
    public static PluralCategory of(final Locale locale, final long count) {
        // Which categories a locale uses is up to the text factory; this enum only lists the
        // possible outcomes.
        return Strata.texts().pluralCategory(locale, count);
    }
}
