package org.renvebex.strata.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSink;
import net.minecraft.util.StringDecomposer;

import org.renvebex.strata.api.text.FontId;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.core.StrataCore;
import org.renvebex.strata.spi.TextSource;

/**
 * Converts Minecraft's text to Strata text and back.
 *
 * <p>Strata styles resolved text with one boolean per decoration and a resolved colour, which is a
 * subset of Minecraft's {@link Style}: obfuscation is dropped and the font id keeps only its
 * {@code namespace:path} form. Minecraft's plain, unformatted text is the default style.
 */
public final class MinecraftText {

    /**
     * The default style for Minecraft text: opaque white, with its shadow on.
     */
    public static final TextStyle DEFAULT_STYLE = TextStyle.DEFAULT.withColor(0xFFFFFFFF).withShadow(true);

    private MinecraftText() {
    }

    /**
     * Wraps a Minecraft text as Strata text.
     *
     * @param text The text
     * @return The Strata text
     */
    public static Text of(final FormattedText text) {
        return StrataCore.text(new FormattedSource(Objects.requireNonNull(text, "text")));
    }

    /**
     * Wraps plain Minecraft text as Strata text, leaving the legacy {@code §} codes to be decoded
     * while it resolves.
     *
     * @param text The text
     * @return The Strata text
     */
    public static Text of(final String text) {
        return StrataCore.text(new CodedSource(Objects.requireNonNull(text, "text")));
    }

    /**
     * The spans of a Minecraft text.
     *
     * @param text The text
     * @return The spans
     */
    public static List<TextSpan> spans(final FormattedText text) {
        return spans(text, DEFAULT_STYLE);
    }

    /**
     * The spans of a Minecraft text against a base Strata style.
     *
     * @param text The text
     * @param base The style a sequence's styling decorates
     * @return The spans
     */
    public static List<TextSpan> spans(final FormattedText text, final TextStyle base) {
        final var sink = new SpanSink(base);
        // The base is passed as the Minecraft root style, so parts with no colour of their own
        // take the base's RGB.
        StringDecomposer.iterateFormatted(text, style(base), sink);
        return sink.spans();
    }

    /**
     * The spans of plain Minecraft text, with its legacy {@code §} codes decoded, in the default
     * style.
     *
     * @param text The text
     * @return The spans
     */
    public static List<TextSpan> spans(final String text) {
        return spans(text, DEFAULT_STYLE);
    }

    /**
     * The spans of plain Minecraft text, with its legacy {@code §} codes decoded, against a base
     * Strata style.
     *
     * @param text The text
     * @param base The style a sequence's styling decorates
     * @return The spans
     */
    public static List<TextSpan> spans(final String text, final TextStyle base) {
        final var sink = new SpanSink(base);
        // Handing over a String makes the decomposer decode legacy § codes while iterating.
        StringDecomposer.iterateFormatted(text, style(base), sink);
        return sink.spans();
    }

    /**
     * The Minecraft style of a Strata style.
     *
     * @param style The Strata style
     * @return The Minecraft style
     */
    static Style style(final TextStyle style) {
        // Alpha is cut off because a Minecraft colour holds RGB only. For example, 0x80FF0000
        // becomes 0xFF0000. Shadow, monospace, font and size are not carried over.
        return Style.EMPTY
            .withColor(TextColor.fromRgb(style.color() & 0xFFFFFF))
            .withBold(style.bold())
            .withItalic(style.italic())
            .withUnderlined(style.underline())
            .withStrikethrough(style.strikethrough());
    }

    /**
     * The Minecraft text of a piece of Strata text.
     *
     * @param text The text
     * @return The text
     */
    static Component component(final Text text) {
        final MutableComponent result = Component.empty();
        for (final var span : text.resolve(DEFAULT_STYLE)) {
            final MutableComponent part = Component.literal(span.text());
            // Spans in the default style are appended unstyled so they inherit. Any other style is
            // written out in full.
            result.append(span.style().equals(DEFAULT_STYLE) ? part : part.withStyle(style(span.style())));
        }
        return result;
    }

    /**
     * The Strata style a Minecraft style resolves to, decorated onto a base.
     *
     * @param style The Minecraft style
     * @param base The style decorated
     * @return The Strata style
     */
    static TextStyle textStyle(final Style style, final TextStyle base) {
        final var color = style.getColor();
        // Alpha always comes from the base and RGB from Minecraft. For example, a base of
        // 0x80FFFFFF with a colour of 0x00FF00 gives 0x8000FF00.
        final var argb = color == null
            ? base.color()
            : base.color() & 0xFF000000 | color.getValue() & 0xFFFFFF;
        // Shadow, monospace and size are always taken from the base, because Minecraft's style
        // does not supply them here.
        return new TextStyle(
            argb,
            style.isBold(),
            style.isItalic(),
            style.isUnderlined(),
            style.isStrikethrough(),
            base.shadow(),
            base.monospace(),
            font(style.getFont(), base.font()),
            base.size()
        );
    }

    /**
     * The Strata font of a Minecraft font description, {@code base} when it names the default stack.
     *
     * @param font The Minecraft font
     * @param base The font decorated
     * @return The Strata font
     */
    private static FontId font(final FontDescription font, final FontId base) {
        // Non-resource descriptions and the default font both fall back to the base font.
        if (font instanceof final FontDescription.Resource resource && !resource.equals(FontDescription.DEFAULT)) {
            return FontId.of(resource.id().getNamespace(), resource.id().getPath());
        }
        return base;
    }

    /**
     * Minecraft text that is already styled.
     *
     * @param text The text
     */
    private record FormattedSource(FormattedText text) implements TextSource {

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            return MinecraftText.spans(this.text, base);
        }
    }

    /**
     * Plain Minecraft text, with its legacy {@code §} codes decoded.
     *
     * @param text The text
     */
    private record CodedSource(String text) implements TextSource {

        @Override
        public List<TextSpan> resolve(final TextStyle base) {
            return MinecraftText.spans(this.text, base);
        }
    }

    /** A sink merging consecutive characters of equal converted style into spans. */
    private static final class SpanSink implements FormattedCharSink {

        private final TextStyle base;
        private final List<TextSpan> spans;
        private final StringBuilder run;
        private Style lastStyle;
        private TextStyle runStyle;

        SpanSink(final TextStyle base) {
            this.base = base;
            this.spans = new ArrayList<>();
            this.run = new StringBuilder();
        }

        @Override
        public boolean accept(final int position, final Style style, final int codePoint) {
            // The conversion only runs when the style instance changes, and a run only ends when
            // the converted style differs.
            if (style != this.lastStyle) {
                this.lastStyle = style;
                final var converted = textStyle(style, this.base);
                // runStyle starts as null, so the first character always opens a run without
                // emitting anything.
                if (!converted.equals(this.runStyle)) {
                    flush();
                    this.runStyle = converted;
                }
            }
            this.run.appendCodePoint(codePoint);
            return true;
        }

        private void flush() {
            // An empty run is skipped, so no zero-length spans are produced and empty text gives
            // an empty list.
            if (!this.run.isEmpty()) {
                this.spans.add(new TextSpan(this.run.toString(), this.runStyle));
                this.run.setLength(0);
            }
        }

        List<TextSpan> spans() {
            // Flushing here emits the final run, which no later style change would end.
            flush();
            return List.copyOf(this.spans);
        }
    }
}
