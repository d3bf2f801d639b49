/*
 * Immutable rich-text values that are turned into styled spans only when resolve is called with an
 * inherited base style. Every composition method wraps the current value in a new record, so a
 * chain such as append, bold and replace builds a tree, and resolve walks it from the root down,
 * passing a possibly changed style to each child. Most records pass their collected spans through
 * Spans.normalize before returning them. The default plain() resolves the whole tree, so records
 * whose text does not depend on style override it and answer without resolving. Line and word
 * splitting return views that hold an index and resolve the inner value again each time they are
 * used.
 */
package org.renvebex.strata.core.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvebex.strata.api.text.InlineElement;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.spi.TextSource;

/**
 * Hidden implementation contract for core-owned text values.
 */
sealed interface CoreText extends Text
    permits CoreText.Literal,
                CoreText.Inline,
                CoreText.Translatable,
                CoreText.Plural,
                CoreText.Concat,
                CoreText.Patched,
                CoreText.Restyled,
                CoreText.Mapped,
                CoreText.Matched,
                CoreText.Replaced,
                CoreText.Trimmed,
                CoreText.Normalized,
                CoreText.Line,
                CoreText.Word,
                CoreText.Sourced {

    /**
     * {@inheritDoc}
     */
    @Override
    default String plain() {
        // Resolves the whole tree under TextStyle.DEFAULT on every call, so repeated plain() or
        // isEmpty() calls on a deep tree are not cheap unless a record overrides this.
        return Spans.plain(resolve(TextStyle.DEFAULT));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    default boolean isEmpty() {
        // Goes through plain(), so this is a direct string check for records that override plain()
        // and a full resolution for the rest.
        return plain().isEmpty();
    }

    @Override
    default Text append(final Text other) {
        // Concat.of flattens a Concat receiver, so a.append(b).append(c) becomes Concat[a, b, c]
        // rather than Concat[Concat[a, b], c]; a null argument fails with the message "other".
        return Concat.of(List.of(this, Objects.requireNonNull(other, "other")));
    }

    @Override
    default Text append(final String other) {
        // A null style on Literal means the fragment takes whatever base style it is resolved
        // under.
        return append(new Literal(other, null));
    }

    /**
     * Appends a literal fragment with an explicit style.
     *
     * @param other literal fragment
     * @param style style for the appended fragment
     * @return composed text value
     */
    default Text append(final String other, final TextStyle style) {
        // Unlike the one-argument form, the fragment keeps this style whatever the surrounding
        // base is, and a null style is rejected.
        return append(new Literal(other, Objects.requireNonNull(style, "style")));
    }

    default Text style(final UnaryOperator<TextStyle> change) {
        // The operator is applied to the inherited base style at resolve time, not now, so it sees
        // styles set by outer wrappers.
        return new Restyled(this, change);
    }

    default Text color(final int argb) {
        // The patch carries the value on an otherwise default style together with a one-element
        // property set naming the changed field; the four methods below follow the same pattern
        // for their own property.
        return new Patched(this, TextStyle.DEFAULT.withColor(argb), Set.of(TextStyle.Property.COLOR));
    }

    default Text bold() {
        return new Patched(this, TextStyle.DEFAULT.withBold(true), Set.of(TextStyle.Property.BOLD));
    }

    default Text italic() {
        return new Patched(this, TextStyle.DEFAULT.withItalic(true), Set.of(TextStyle.Property.ITALIC));
    }

    default Text underline() {
        return new Patched(this, TextStyle.DEFAULT.withUnderline(true), Set.of(TextStyle.Property.UNDERLINE));
    }

    default Text strikethrough() {
        return new Patched(this, TextStyle.DEFAULT.withStrikethrough(true), Set.of(TextStyle.Property.STRIKETHROUGH));
    }

    /**
     * Applied to each resolved span of this value, after its styles have been worked out.
     */
    default Text mapSpans(final UnaryOperator<TextSpan> mapper) {
        return new Mapped(this, mapper);
    }

    /**
     * The pattern is matched against the resolved plain text, so a match may cross span
     * boundaries.
     */
    default Text styleMatches(final Pattern pattern, final UnaryOperator<TextStyle> change) {
        return new Matched(this, pattern, change);
    }

    /**
     * Replaced rejects an empty target as soon as this is called, not at resolve time.
     */
    default Text replace(final String target, final Text replacement) {
        return new Replaced(this, target, replacement);
    }

    default Text replace(final String target, final String replacement) {
        return new Replaced(this, target, new Literal(replacement, null));
    }

    default Text trim() {
        return new Trimmed(this);
    }

    default Text normalizeWhitespace() {
        return new Normalized(this);
    }

    default List<Text> splitByLines() {
        // There is one line more than there are newline characters: "a\nb" gives two lines, "a\n"
        // gives two with the second empty, and empty text gives one empty line.
        var plain = plain();
        var count = 1;
        for (var i = 0; i < plain.length(); i++) {
            if (plain.charAt(i) == '\n') {
                count++;
            }
        }
        final var result = new ArrayList<Text>(count);
        for (var index = 0; index < count; index++) {
            // Each Line keeps a reference to this whole value and re-resolves it to find its
            // slice.
            result.add(new Line(this, index));
        }
        return List.copyOf(result);
    }

    default List<Text> splitByWords() {
        // ranges returns start and end offsets in pairs, so half its size is the word count; "a
        // bc" gives [0, 1, 2, 4], which is two words, and whitespace-only text gives none.
        final var count = Word.ranges(plain()).size() / 2;
        final var result = new ArrayList<Text>(count);
        for (var index = 0; index < count; index++) {
            result.add(new Word(this, index));
        }
        return List.copyOf(result);
    }

    /**
     * Literal text with an optional explicit style.
     *
     * @param text  literal fragment
     * @param style explicit style, or {@code null} to inherit
     */
    record Literal(String text, TextStyle style) implements CoreText {

        /**
         * Style may be null but the text may not.
         */
        public Literal {
            Objects.requireNonNull(text, "text");
        }

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            // An empty fragment contributes no span at all rather than an empty one.
            return text.isEmpty() ? List.of() : List.of(new TextSpan(text, style != null ? style : base));
        }

        @Override
        public String plain() {
            // Returns the stored text without resolving, since the style cannot change it.
            return text;
        }
    }

    /**
     * Embedded inline element.
     *
     * @param element inline element
     */
    record Inline(InlineElement element) implements CoreText {

        public Inline {
            Objects.requireNonNull(element, "element");
        }

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            // The element is carried in a single span that takes the inherited style.
            return List.of(TextSpan.of(element, base));
        }

        @Override
        public String plain() {
            // Stands in for the element with the replacement constant in plain text instead of
            // resolving.
            return TextSpan.OBJECT_REPLACEMENT;
        }
    }

    /**
     * Translatable message with direct sequential {@code %s} and positional {@code %n$s} substitutions.
     *
     * @param key  translation key
     * @param args substitution arguments
     */
    record Translatable(String key, List<Object> args) implements CoreText {

        public Translatable {
            Objects.requireNonNull(key, "key");
            // List.copyOf rejects a null list and null elements, and later changes to the caller's
            // list are not seen.
            args = List.copyOf(args);
        }

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            // The key is translated on every resolve, so the result follows whatever translations
            // are active at that moment.
            return format(Translations.translate(key), args, base);
        }

        /**
         * Formats a translation pattern.
         *
         * @param pattern pattern
         * @param args    arguments
         * @param base    base style
         * @return formatted spans
         */
        static List<TextSpan> format(final String pattern, final List<Object> args, final TextStyle base) {
            final var result = new ArrayList<TextSpan>();
            final var literal = new StringBuilder();
            var sequential = 0;
            // Scans once, collecting ordinary characters in the literal buffer and flushing it as
            // a base-styled span only when an argument is inserted or the end is reached.
            for (var i = 0; i < pattern.length(); i++) {
                final var character = pattern.charAt(i);
                // A '%' that is the last character is kept as is.
                if (character != '%' || i + 1 >= pattern.length()) {
                    literal.append(character);
                    continue;
                }

                final var next = pattern.charAt(i + 1);
                // "%%" yields a single '%' and skips the second one.
                if (next == '%') {
                    literal.append('%');
                    i++;
                    continue;
                }

                int index;
                int end;
                if (next == 's') {
                    // Only the sequential form advances the counter; with args [a, b], "%2$s %s"
                    // gives "b a" because the positional placeholder leaves the counter at 0.
                    index = sequential++;
                    end = i + 2;
                } else if (Character.isDigit(next)) {
                    var digit = i + 1;
                    while (digit < pattern.length() && Character.isDigit(pattern.charAt(digit))) {
                        digit++;
                    }
                    // Digits not followed by "$s" do not form a placeholder: only the '%' is
                    // appended here and the digits are copied as ordinary characters on the
                    // following iterations.
                    if (digit + 1 >= pattern.length() || pattern.charAt(digit) != '$' || pattern.charAt(digit + 1) != 's') {
                        literal.append(character);
                        continue;
                    }
                    // More than nine digits yields -1 instead of parsing, which keeps parseInt
                    // from overflowing and sends the placeholder to the literal branch; "%0$s"
                    // also yields -1.
                    index = digit - i - 1 > 9 ? -1 : Integer.parseInt(pattern, i + 1, digit, 10) - 1;
                    end = digit + 2;
                } else {
                    literal.append(character);
                    continue;
                }

                // An index with no argument leaves the placeholder text in the output, so "%3$s"
                // with two arguments stays "%3$s".
                if (index >= 0 && index < args.size()) {
                    // The pending literal must be flushed first so it stays ahead of the
                    // argument's spans.
                    if (!literal.isEmpty()) {
                        result.add(new TextSpan(literal.toString(), base));
                        literal.setLength(0);
                    }
                    final var argument = args.get(index);
                    // A Text argument is resolved under the same base style, keeping its own
                    // styling and spans; anything else becomes one span via String.valueOf.
                    if (argument instanceof final Text text) {
                        result.addAll(text.resolve(base));
                    } else {
                        result.add(new TextSpan(String.valueOf(argument), base));
                    }
                } else {
                    literal.append(pattern, i, end);
                }
                // Set one short of end because the loop's increment moves past the placeholder.
                i = end - 1;
            }

            if (!literal.isEmpty()) {
                result.add(new TextSpan(literal.toString(), base));
            }

            return Spans.normalize(result);
        }
    }

    /**
     * Plural-selected translatable message using the active {@link Translations} backend plural decision for {@code count}.
     *
     * @param key   translation key
     * @param count plural count
     * @param args  substitution arguments
     */
    record Plural(String key, long count, List<Object> args) implements CoreText {

        public Plural {
            Objects.requireNonNull(key, "key");
            args = List.copyOf(args);
        }

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            // Uses the same formatting as Translatable, but the pattern is chosen by the
            // translation backend from the key and count on each resolve.
            return Translatable.format(Translations.translatePlural(this.key, this.count), this.args, base);
        }
    }

    /**
     * Concatenation of nested text parts.
     *
     * @param parts nested parts
     */
    record Concat(List<Text> parts) implements CoreText {

        public Concat {
            parts = List.copyOf(parts);
        }

        /**
         * Creates a flattened concatenation.
         *
         * @param parts nested text values
         * @return one nested value or a concatenation
         */
        static Text of(final List<? extends Text> parts) {
            // Only one level is flattened: a part that is a Concat contributes its stored parts,
            // which Concat.of itself has already flattened.
            final var flattened = new ArrayList<Text>(parts.size());
            for (final var part : parts) {
                if (part instanceof final Concat existing) {
                    flattened.addAll(existing.parts);
                } else {
                    flattened.add(Objects.requireNonNull(part, "part"));
                }
            }
            // A single part is returned unwrapped, so Concat.of(List.of(x)) is x itself; an empty
            // list gives an empty Concat.
            return flattened.size() == 1 ? flattened.getFirst() : new Concat(flattened);
        }

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            final var result = new ArrayList<TextSpan>();
            for (final var part : parts) {
                // Every part is resolved under the same base style, so styling on one part does
                // not leak into its neighbours.
                result.addAll(part.resolve(base));
            }
            return Spans.normalize(result);
        }
    }

    /**
     * Style patch applied to an inner value.
     *
     * @param inner      styled value
     * @param values     patch values
     * @param properties authoritative properties
     */
    record Patched(Text inner, TextStyle values, Set<TextStyle.Property> properties) implements CoreText {

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            // The patch is merged into the inherited style before the inner value resolves, so
            // with nested patches the outer one is merged first and the inner one is merged onto
            // that result.
            return inner.resolve(base.merge(values, properties));
        }

        @Override
        public String plain() {
            // Styling does not change text, so plain() skips resolution.
            return inner.plain();
        }
    }

    /**
     * Dynamic restyling operation.
     *
     * @param inner  original value
     * @param change style operation
     */
    record Restyled(Text inner, UnaryOperator<TextStyle> change) implements CoreText {

        public Restyled {
            Objects.requireNonNull(change, "change");
        }

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            // The operator's result becomes the base for the whole inner value; a null result
            // fails with "restyled base".
            return inner.resolve(Objects.requireNonNull(change.apply(base), "restyled base"));
        }

        @Override
        public String plain() {
            return inner.plain();
        }
    }

    /**
     * Span mapping operation.
     *
     * @param inner  source value
     * @param mapper span mapper
     */
    record Mapped(Text inner, UnaryOperator<TextSpan> mapper) implements CoreText {

        public Mapped {
            Objects.requireNonNull(mapper, "mapper");
        }

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            // No plain() override here, because the mapper may change span text and plain() must
            // resolve to see that.
            final var source = inner.resolve(base);
            final var result = new ArrayList<TextSpan>(source.size());
            for (final var span : source) {
                // A mapper returning null fails at once with "mapped span".
                result.add(Objects.requireNonNull(mapper.apply(span), "mapped span"));
            }
            return Spans.normalize(result);
        }
    }

    /**
     * Restyle matched plain-text ranges.
     *
     * @param inner   source value
     * @param pattern pattern to match
     * @param change  matched-span style operation
     */
    record Matched(Text inner, Pattern pattern, UnaryOperator<TextStyle> change) implements CoreText {

        public Matched {
            Objects.requireNonNull(pattern, "pattern");
            Objects.requireNonNull(change, "change");
        }

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            var source = inner.resolve(base);
            // Offsets come from the plain text of the spans resolved just above, not from
            // inner.plain().
            final var matcher = pattern.matcher(Spans.plain(source));
            while (matcher.find()) {
                // Zero-length matches, such as those of "a*" between characters, are skipped
                // because they cover no text to restyle.
                if (matcher.end() > matcher.start()) {
                    source = Spans.restyle(source, matcher.start(), matcher.end(), change);
                }
            }
            return Spans.normalize(source);
        }

        @Override
        public String plain() {
            // Restyling matched ranges leaves the text unchanged, so plain() can delegate.
            return inner.plain();
        }
    }

    /**
     * Replace occurrences of a plain-text target.
     *
     * @param inner       source value
     * @param target      target plain text
     * @param replacement replacement value
     */
    record Replaced(Text inner, String target, Text replacement) implements CoreText {

        public Replaced {
            // An empty target would loop forever below, since indexOf("", start) returns start and
            // start never advances.
            if (target.isEmpty()) {
                throw new IllegalArgumentException("Cannot replace empty text");
            }
            Objects.requireNonNull(replacement, "replacement");
        }

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            final var source = inner.resolve(base);
            final var text = Spans.plain(source);
            var index = text.indexOf(this.target);
            if (index < 0) {
                // With no occurrence the inner spans are returned as resolved, without
                // normalization.
                return source;
            }

            final var result = new ArrayList<TextSpan>();
            var start = 0;
            while (index >= 0) {
                // Occurrences are found left to right without overlap: in "aaa" with target "aa"
                // only offset 0 is replaced, and the search resumes at 2 and leaves "a".
                result.addAll(Spans.slice(source, start, index));
                // The replacement resolves under the style found at the start of the occurrence,
                // with the base style passed as the fallback.
                result.addAll(replacement.resolve(Spans.styleAt(source, index, base)));
                start = index + this.target.length();
                index = text.indexOf(this.target, start);
            }
            result.addAll(Spans.slice(source, start, text.length()));
            return Spans.normalize(result);
        }
    }

    /**
     * Trim leading and trailing whitespace.
     *
     * @param inner source value
     */
    record Trimmed(Text inner) implements CoreText {

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            final var source = inner.resolve(base);
            final var text = Spans.plain(source);
            var start = 0;
            var end = text.length();
            // Whitespace is judged by Character.isWhitespace; all-whitespace text ends with start
            // equal to end and yields an empty slice.
            while (start < end && Character.isWhitespace(text.charAt(start))) {
                start++;
            }
            while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            // Nothing to trim returns the resolved spans untouched.
            if (start == 0 && end == text.length()) {
                return source;
            }
            return Spans.normalize(Spans.slice(source, start, end));
        }
    }

    /**
     * Collapse each whitespace run to one space.
     *
     * @param inner source value
     */
    record Normalized(Text inner) implements CoreText {

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            final var result = new ArrayList<TextSpan>();
            // The flag carries across span boundaries, so a whitespace run split over two spans
            // becomes one space in the first span and the second span loses its leading
            // whitespace.
            var previous = false;
            for (final var span : inner.resolve(base)) {
                final var text = span.text();
                final var builder = new StringBuilder(text.length());
                for (var i = 0; i < text.length(); i++) {
                    final var character = text.charAt(i);
                    if (Character.isWhitespace(character)) {
                        // Leading and trailing runs become one space each rather than being
                        // removed, and a span made only of a run that continues one from the
                        // previous span ends up with empty text.
                        if (!previous) {
                            builder.append(' ');
                            previous = true;
                        }
                    } else {
                        builder.append(character);
                        previous = false;
                    }
                }
                result.add(span.withText(builder.toString()));
            }
            return Spans.normalize(result);
        }
    }

    /**
     * Extract one newline-delimited line.
     *
     * @param inner source value
     * @param index zero-based line index
     */
    record Line(Text inner, int index) implements CoreText {

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            final var source = inner.resolve(base);
            final var text = Spans.plain(source);
            var line = 0;
            var start = 0;
            // Skips index newlines; if the text has fewer, the line does not exist and no spans
            // are returned.
            while (line < index) {
                final var end = text.indexOf('\n', start);
                if (end < 0) {
                    return List.of();
                }
                start = end + 1;
                line++;
            }
            final var end = text.indexOf('\n', start);
            // The last line has no newline after it, so it runs to the end of the text.
            return Spans.normalize(Spans.slice(source, start, end < 0 ? text.length() : end));
        }
    }

    /**
     * Extract one whitespace-delimited word.
     *
     * @param inner source value
     * @param index zero-based word index
     */
    record Word(Text inner, int index) implements CoreText {

        /**
         * Returns word ranges as start/end pairs.
         *
         * @param text plain text
         * @return range pairs
         */
        static List<Integer> ranges(final String text) {
            // Collects start and end offsets of each maximal run of non-whitespace, so "  ab c"
            // gives [2, 4, 5, 6].
            final var result = new ArrayList<Integer>();
            var cursor = 0;
            while (cursor < text.length()) {
                while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
                    cursor++;
                }
                if (cursor >= text.length()) {
                    break;
                }
                final var start = cursor;
                while (cursor < text.length() && !Character.isWhitespace(text.charAt(cursor))) {
                    cursor++;
                }
                result.add(start);
                result.add(cursor);
            }
            return result;
        }

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            final var source = inner.resolve(base);
            final var ranges = ranges(Spans.plain(source));
            final var offset = index * 2;
            // A word index past the last range pair resolves to no spans.
            if (offset + 1 >= ranges.size()) {
                return List.of();
            }
            return Spans.normalize(Spans.slice(source, ranges.get(offset), ranges.get(offset + 1)));
        }
    }

    /**
     * Text source adapter.
     *
     * @param source source
     */
    record Sourced(TextSource source) implements CoreText {

        public Sourced {
            Objects.requireNonNull(source, "source");
        }

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            // Spans supplied by the source go through the same normalization as the built-in
            // records.
            return Spans.normalize(source.resolve(base));
        }
    }
}
