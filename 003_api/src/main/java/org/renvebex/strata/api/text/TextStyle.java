package org.renvebex.strata.api.text;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * The style of the appearance of text.
 *
 * @param color the argb color
 * @param bold the bold fill
 * @param italic the slant
 * @param underline the line beneath
 * @param strikethrough the line through
 * @param shadow the drop shadow beneath the glyphs
 * @param monospace the monospace font
 * @param font the font to render the text, null for the default font
 * @param size the font size, where zero is the default size
 */
public record TextStyle(
    int color,
    boolean bold,
    boolean italic,
    boolean underline,
    boolean strikethrough,
    boolean shadow,
    boolean monospace,
    FontId font,
    float size
) {

    /**
     * The default style.
     */
    public static final TextStyle DEFAULT = new TextStyle(0xFFFFFFFF, false, false, false, false, false, false, null, 0);

    public TextStyle {
        // The negated comparison also rejects NaN; negative infinity fails the >= 0 test, so only
        // positive infinity needs its own check.
        if (!(size >= 0) || size == Float.POSITIVE_INFINITY) {
            throw new IllegalArgumentException("A text size must be finite and not negative: " + size);
        }
    }

    public TextStyle withColor(final int color) {
        return new TextStyle(color, this.bold, this.italic, this.underline, this.strikethrough, this.shadow, this.monospace, this.font, this.size);
    }

    public TextStyle withBold(final boolean bold) {
        return new TextStyle(this.color, bold, this.italic, this.underline, this.strikethrough, this.shadow, this.monospace, this.font, this.size);
    }

    public TextStyle withItalic(final boolean italic) {
        return new TextStyle(this.color, this.bold, italic, this.underline, this.strikethrough, this.shadow, this.monospace, this.font, this.size);
    }

    public TextStyle withUnderline(final boolean underline) {
        return new TextStyle(this.color, this.bold, this.italic, underline, this.strikethrough, this.shadow, this.monospace, this.font, this.size);
    }

    public TextStyle withStrikethrough(final boolean strikethrough) {
        return new TextStyle(this.color, this.bold, this.italic, this.underline, strikethrough, this.shadow, this.monospace, this.font, this.size);
    }

    public TextStyle withShadow(final boolean shadow) {
        return new TextStyle(this.color, this.bold, this.italic, this.underline, this.strikethrough, shadow, this.monospace, this.font, this.size);
    }

    public TextStyle withMonospace(final boolean monospace) {
        return new TextStyle(this.color, this.bold, this.italic, this.underline, this.strikethrough, this.shadow, monospace, this.font, this.size);
    }

    public TextStyle withFont(final FontId font) {
        return new TextStyle(this.color, this.bold, this.italic, this.underline, this.strikethrough, this.shadow, this.monospace, font, this.size);
    }

    public TextStyle withSize(final float size) {
        return new TextStyle(this.color, this.bold, this.italic, this.underline, this.strikethrough, this.shadow, this.monospace, this.font, size);
    }

    /**
     * Builds a style with only the given properties taken from another style.
     */
    public TextStyle merge(final TextStyle other, final Property first, final Property... rest) {
        // EnumSet.of needs at least one element, which is why the first property is a separate
        // parameter.
        return this.merge(other, EnumSet.of(first, rest));
    }

    /**
     * Builds a style with only some properties taken from another style.
     *
     * A property not in the set keeps the value of this style.
     */
    public TextStyle merge(final TextStyle other, final Set<Property> properties) {
        // Each ternary reads from exactly one style per property, so the result is a fresh style
        // and neither input changes.
        Objects.requireNonNull(other, "other");
        Objects.requireNonNull(properties, "properties");
        // The constructor check runs again here, though a size taken from either valid style
        // always passes.
        return new TextStyle(
                properties.contains(Property.COLOR) ? other.color : this.color,
                properties.contains(Property.BOLD) ? other.bold : this.bold,
                properties.contains(Property.ITALIC) ? other.italic : this.italic,
                properties.contains(Property.UNDERLINE) ? other.underline : this.underline,
                properties.contains(Property.STRIKETHROUGH) ? other.strikethrough : this.strikethrough,
                properties.contains(Property.SHADOW) ? other.shadow : this.shadow,
                properties.contains(Property.MONOSPACE) ? other.monospace : this.monospace,
                properties.contains(Property.FONT) ? other.font : this.font,
                properties.contains(Property.SIZE) ? other.size : this.size
        );
    }

    /**
     * A property of a text style.
     */
    public enum Property {

        COLOR,
        BOLD,
        ITALIC,
        UNDERLINE,
        STRIKETHROUGH,
        SHADOW,
        MONOSPACE,
        FONT,
        SIZE
    }
}
