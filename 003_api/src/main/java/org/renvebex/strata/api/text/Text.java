package org.renvebex.strata.api.text;

import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.visual.Visual;

/**
 * A piece of styled text.
 */
///
///
/// A piece of text resolves into spans, each with its own style.
public interface Text {

    /// Creates an empty piece of text.
    static Text empty() {
        return Strata.texts().empty();
    }

    /// Creates a piece of text from a plain string with the default style.
    static Text of(final String text) {
        return Strata.texts().of(text);
    }

    /// Creates a piece of text from a plain string with the given style.
    static Text of(final String text, final TextStyle style) {
        return Strata.texts().of(text, style);
    }

    /// Creates a piece of text from a translation key, formatted with the given
    /// arguments.
    static Text translatable(final String key, final Object... args) {
        return Strata.texts().translatable(key, args);
    }

    /// Creates a piece of text from a counted message, picking its variant from the
    /// plural category of the count.
    ///
    /// The key names the message without its variant.
    static Text plural(final String key, final long count, final Object... args) {
        return Strata.texts().plural(key, count, args);
    }

    /// Joins pieces of text back to back.
    static Text concat(final Text... parts) {
        // List.of rejects null parts, and a null array, before the factory sees them.
        return Strata.texts().concat(List.of(parts));
    }

    /// Joins pieces of text back to back.
    static Text concat(final List<? extends Text> parts) {
        return Strata.texts().concat(parts);
    }

    /// Joins pieces of text with a separator between each two of them.
    static Text join(final Text separator, final Iterable<? extends Text> parts) {
        return Strata.texts().join(separator, parts);
    }

    /// Creates a piece of text holding an inline visual.
    ///
    /// @param visual the visual to inline
    static Text visual(final Visual visual) {
        // A null visual fails in the InlineVisual constructor before the factory is reached.
        return Strata.texts().inline(new InlineVisual(visual));
    }

    /// Creates a piece of text holding a sprite that fits the line.
    static Text sprite(final SpriteId sprite) {
        return Strata.texts().inline(new InlineSprite(sprite));
    }

    /// Creates a piece of text holding a sprite at a size it declares.
    ///
    /// @param sprite the sprite to draw
    /// @param width the width it declares
    /// @param height the height it declares
    static Text sprite(final SpriteId sprite, final float width, final float height) {
        // The 0 by 0 size would quietly become line fitting; this overload makes callers ask for
        // that through sprite(SpriteId).
        if (width == 0.0f && height == 0.0f) {
            // 0 by 0 is not a size at all, it is the size that rides the line.
            throw new IllegalArgumentException("Inline sprite size must be positive: 0 x 0");
        }

        // Any other bad size, such as a single zero side, negative, NaN or infinite values, is
        // rejected by InlineSprite.
        return Strata.texts().inline(new InlineSprite(sprite, width, height));
    }

    /// Creates a mutable builder for building pieces of text.
    static Builder builder() {
        return Strata.texts().builder();
    }

    /**
     * Resolves the piece of text to its spans.
     *
     * @param fallback the style anything the text does not set takes its value from
     * @return the spans of the piece, left to right
     */
    List<TextSpan> resolve(TextStyle fallback);

    /**
     * The piece of text with every style removed.
     */
    String plain();

    /**
     * Checks whether the piece of text carries no characters.
     */
    boolean isEmpty();

    /**
     * Joins another piece of text to the end of this one.
     */
    Text append(Text other);

    /**
     * Joins a plain string to the end of this one.
     */
    Text append(String text);

    /**
     * Joins a plain string to the end of this one with the given style.
     */
    Text append(String text, TextStyle style);

    /**
     * Applies a change over the style of every character.
     *
     * @param change the change of the style
     */
    Text style(UnaryOperator<TextStyle> change);

    /**
     * The piece of text drawn in an argb color.
     */
    Text color(int argb);

    /**
     * The piece of text turned bold at every character.
     */
    Text bold();

    /**
     * The piece of text turned italic at every character.
     */
    Text italic();

    /**
     * The piece of text underlined at every character.
     */
    Text underline();

    /**
     * The piece of text struck through at every character.
     */
    Text strikethrough();

    /**
     * Derives another piece of text from this one through a change of its spans.
     *
     * @param mapper the change of every span
     * @return the piece of text those spans are
     */
    Text mapSpans(UnaryOperator<TextSpan> mapper);

    /**
     * Applies a change to the style of every range the pattern matches.
     *
     * @param pattern the pattern to match
     * @param change the change of the style
     */
    Text styleMatches(Pattern pattern, UnaryOperator<TextStyle> change);

    /**
     * Replaces every occurrence of a phrase with a piece of text.
     */
    Text replace(String target, Text replacement);

    /**
     * Replaces every occurrence of a phrase with a phrase.
     */
    Text replace(String target, String replacement);

    /**
     * Strips the whitespace from either end of the piece of text.
     */
    Text trim();

    /**
     * Folds every run of whitespace into one space and strips the two ends.
     */
    Text normalizeWhitespace();

    /**
     * Splits the piece of text into its lines.
     *
     * @return the lines of the text
     */
    List<Text> splitByLines();

    /**
     * Splits the piece of text into its words.
     *
     * @return the words of the text
     */
    List<Text> splitByWords();

    /**
     * A mutable builder for building a piece of text.
     */
    interface Builder {

        Builder append(Text part);

        Builder append(String text);

        Builder append(String text, TextStyle style);

        Builder color(String text, int argb);

        Builder bold(String text);

        Builder italic(String text);

        Text build();
    }
}
