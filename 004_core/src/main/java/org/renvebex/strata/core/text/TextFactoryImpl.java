/*
 * Builds Text values as CoreText nodes: plain or styled literals, translatable and plural
 * references, inline elements, sourced text and concatenations. The single INSTANCE serves every
 * call. An empty string given to the unstyled of, an empty list given to concat and a builder with
 * no parts all return the one shared EMPTY literal. join and the builder both gather parts into a
 * list and pass it to CoreText.Concat.of.
 */
package org.renvebex.strata.core.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.renvebex.strata.api.text.InlineElement;
import org.renvebex.strata.api.text.PluralCategory;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextFactory;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.spi.TextSource;

public final class TextFactoryImpl implements TextFactory {

    public static final TextFactoryImpl INSTANCE = new TextFactoryImpl();
    private static final Text EMPTY = new CoreText.Literal("", null);

    private TextFactoryImpl() {
    }

    @Override
    public Text empty() {
        return EMPTY;
    }

    @Override
    public Text of(String text) {
        // Only this unstyled overload maps "" to EMPTY; the styled overload below always creates a
        // new literal that carries its style.
        return text.isEmpty() ? EMPTY : new CoreText.Literal(text, null);
    }

    @Override
    public Text of(String text, TextStyle style) {
        return new CoreText.Literal(text, Objects.requireNonNull(style, "style"));
    }

    @Override
    public Text translatable(String key, Object... args) {
        // Each argument is checked here, so a null argument fails at creation with the message
        // "arg"; Arrays.asList is backed by the caller's array rather than a copy of it.
        for (final Object arg : args) {
            Objects.requireNonNull(arg, "arg");
        }
        return new CoreText.Translatable(key, Arrays.asList(args));
    }

    @Override
    public Text plural(String key, long count, Object... args) {
        for (final Object arg : args) {
            Objects.requireNonNull(arg, "arg");
        }
        return new CoreText.Plural(key, count, Arrays.asList(args));
    }

    @Override
    public PluralCategory pluralCategory(Locale locale, long count) {
        return PluralRules.select(Objects.requireNonNull(locale, "locale"), count);
    }

    @Override
    public Text concat(List<? extends Text> parts) {
        return parts.isEmpty() ? EMPTY : CoreText.Concat.of(parts);
    }

    @Override
    public Text join(Text separator, Iterable<? extends Text> parts) {
        Objects.requireNonNull(separator, "separator");
        final var joined = new ArrayList<Text>();
        for (final var part : parts) {
            // The separator goes in only before the second and later parts: [a, b, c] gives [a,
            // sep, b, sep, c], one part gives [a], and no parts give an empty list, which concat
            // turns into EMPTY.
            if (!joined.isEmpty()) {
                joined.add(separator);
            }
            joined.add(Objects.requireNonNull(part, "part"));
        }
        return concat(joined);
    }

    @Override
    public Text inline(InlineElement element) {
        return new CoreText.Inline(element);
    }

    @Override
    public Text.Builder builder() {
        return new BuilderImpl();
    }

    public Text of(TextSource source) {
        return new CoreText.Sourced(source);
    }

    private static final class BuilderImpl implements Text.Builder {

        /**
         * Holds the parts in append order; build passes this list itself to Concat.of.
         */
        private final List<Text> parts = new ArrayList<>();

        @Override
        public Text.Builder append(Text text) {
            this.parts.add(Objects.requireNonNull(text, "text"));
            return this;
        }

        @Override
        public Text.Builder append(String text) {
            return append(new CoreText.Literal(text, null));
        }

        @Override
        public Text.Builder append(String text, TextStyle style) {
            return append(new CoreText.Literal(text, Objects.requireNonNull(style, "style")));
        }

        @Override
        public Text.Builder color(String text, int argb) {
            // The unstyled literal is styled through its own color method, which takes the packed
            // argb value as it is.
            return append(new CoreText.Literal(text, null).color(argb));
        }

        @Override
        public Text.Builder bold(String text) {
            return append(new CoreText.Literal(text, null).bold());
        }

        @Override
        public Text.Builder italic(String text) {
            return append(new CoreText.Literal(text, null).italic());
        }

        @Override
        public Text build() {
            return this.parts.isEmpty() ? EMPTY : CoreText.Concat.of(this.parts);
        }
    }
}
