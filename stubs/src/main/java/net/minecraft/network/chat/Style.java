// Stand-in for Minecraft's text Style (not the real game): only the members the project calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Text styling; a null field is unset and inherits from the parent style. */
public record Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
        FontDescription font) {

    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    public TextColor getColor() {
        return this.color;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(this.bold);
    }

    public boolean isItalic() {
        return Boolean.TRUE.equals(this.italic);
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(this.underlined);
    }

    public boolean isStrikethrough() {
        return Boolean.TRUE.equals(this.strikethrough);
    }

    public FontDescription getFont() {
        return this.font == null ? FontDescription.DEFAULT : this.font;
    }

    public Style withColor(final TextColor color) {
        return new Style(color, this.bold, this.italic, this.underlined, this.strikethrough, this.font);
    }

    public Style withBold(final Boolean bold) {
        return new Style(this.color, bold, this.italic, this.underlined, this.strikethrough, this.font);
    }

    public Style withItalic(final Boolean italic) {
        return new Style(this.color, this.bold, italic, this.underlined, this.strikethrough, this.font);
    }

    public Style withUnderlined(final Boolean underlined) {
        return new Style(this.color, this.bold, this.italic, underlined, this.strikethrough, this.font);
    }

    public Style withStrikethrough(final Boolean strikethrough) {
        return new Style(this.color, this.bold, this.italic, this.underlined, strikethrough, this.font);
    }

    public Style withFont(final FontDescription font) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, font);
    }

    /** This style over {@code parent}: each field set here wins, the unset ones come from the parent. */
    public Style applyTo(final Style parent) {
        return new Style(
                this.color != null ? this.color : parent.color,
                this.bold != null ? this.bold : parent.bold,
                this.italic != null ? this.italic : parent.italic,
                this.underlined != null ? this.underlined : parent.underlined,
                this.strikethrough != null ? this.strikethrough : parent.strikethrough,
                this.font != null ? this.font : parent.font);
    }

    /** This style changed by a legacy code: a colour code sets the colour. */
    public Style applyFormat(final ChatFormatting format) {
        // Only colour codes act here; Minecraft also sets bold, italic and the rest, and reset
        // clears the style.
        return format.getColor() != null ? this.withColor(TextColor.fromRgb(format.getColor())) : this;
    }
}
