package org.renvebex.strata.minecraft;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;

import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;

/**
 * Text measured with a Minecraft {@link Font}.
 */
public final class MinecraftTextMetrics implements TextMetrics {
    /**
     * The size a default ({@code 0}) span is drawn at: Minecraft's own glyph height. Every other size measures as the
     * glyphs would when scaled to that size.
     */
    public static final float DEFAULT_SIZE = 9f;

    private final Font font;

    public MinecraftTextMetrics(final Font font) {
        this.font = font;
    }

    /**
     * The font text is measured with.
     */
    public Font font() {
        return this.font;
    }

    /**
     * The span as the component the font measures and draws.
     */
    public Component component(final TextSpan span) {
        // Built fresh on each call; width and drawing both go through it, so they agree on style.
        return Component.literal(span.text()).withStyle(style(span.style()));
    }

    /**
     * The factor a size scales the font's row and glyphs by: {@code 1} for a size of {@code 0} or less, else the size
     * over {@link #DEFAULT_SIZE}.
     */
    public static float scale(final TextStyle style) {
        // Example: a size of 18 gives 18 / 9 = 2, so widths and heights double; a negative size
        // measures as the default rather than flipping or collapsing the text.
        return style.size() > 0 ? style.size() / DEFAULT_SIZE : 1f;
    }

    @Override
    public float width(final TextSpan span) {
        // Width is taken from the styled component, so bold, italic and the named font all count
        // before scaling.
        return this.font.width(component(span)) * scale(span.style());
    }

    @Override
    public float lineHeight(final TextStyle style) {
        return this.font.lineHeight * scale(style);
    }

    @Override
    public float ascent(final TextStyle style) {
        // The ascent is capped at the row height, so a font reporting a taller ascent never puts
        // the baseline below its own line.
        return Math.min(this.font.ascent, this.font.lineHeight) * scale(style);
    }

    /**
     * {@link MinecraftFonts#version()}: spans name their font, so text must be measured again whenever the
     * name-to-font mapping changes.
     */
    @Override
    public long version() {
        return MinecraftFonts.version();
    }

    /**
     * The markup: what the component draws, so what {@link #width} measures.
     */
    private static Style style(final TextStyle style) {
        Style result = Style.EMPTY.withBold(style.bold())
                .withItalic(style.italic())
                .withUnderlined(style.underline())
                .withStrikethrough(style.strikethrough());

        // A font name with no known description keeps the game's default font rather than failing,
        // so the text still measures and draws.
        if (style.font() != null) {
            final Optional<FontDescription> font = MinecraftFonts.description(style.font());
            if (font.isPresent()) result = result.withFont(font.get());
        }

        return result;
    }
}
