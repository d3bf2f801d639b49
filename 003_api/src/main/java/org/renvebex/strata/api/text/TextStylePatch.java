package org.renvebex.strata.api.text;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * A change to a style, as the values of the properties it names.
 *
 * Applying it sets only the named properties on a base style.
 *
 * @param values the values of the properties
 * @param properties the properties it sets
 */
public record TextStylePatch(TextStyle values, Set<TextStyle.Property> properties) {

    private static final TextStylePatch EMPTY = new TextStylePatch(TextStyle.DEFAULT, Set.of());

    public TextStylePatch {
        Objects.requireNonNull(values, "values");
        // EnumSet copies the set; addAll throws on a null set or a null element, so properties
        // stays an immutable snapshot in enum order.
        final EnumSet<TextStyle.Property> copy = EnumSet.noneOf(TextStyle.Property.class);
        copy.addAll(properties);
        properties = Collections.unmodifiableSet(copy);

        // A value is never read unless its property names it, so mask whatever else.
        values = TextStyle.DEFAULT.merge(values, copy);
    }

    /**
     * The patch naming no property, which leaves whatever it falls on alone.
     */
    public static TextStylePatch of() {
        return EMPTY;
    }

    /**
     * The patch setting every property of a style.
     */
    public static TextStylePatch of(final TextStyle style) {
        return new TextStylePatch(style, EnumSet.allOf(TextStyle.Property.class));
    }

    public boolean isEmpty() {
        return this.properties.isEmpty();
    }

    public TextStylePatch color(final int argb) {
        return this.with(this.values.withColor(argb), TextStyle.Property.COLOR);
    }

    public TextStylePatch bold(final boolean bold) {
        return this.with(this.values.withBold(bold), TextStyle.Property.BOLD);
    }

    public TextStylePatch italic(final boolean italic) {
        return this.with(this.values.withItalic(italic), TextStyle.Property.ITALIC);
    }

    public TextStylePatch underline(final boolean underline) {
        return this.with(this.values.withUnderline(underline), TextStyle.Property.UNDERLINE);
    }

    public TextStylePatch strikethrough(final boolean strikethrough) {
        return this.with(this.values.withStrikethrough(strikethrough), TextStyle.Property.STRIKETHROUGH);
    }

    public TextStylePatch shadow(final boolean shadow) {
        return this.with(this.values.withShadow(shadow), TextStyle.Property.SHADOW);
    }

    public TextStylePatch monospace(final boolean monospace) {
        return this.with(this.values.withMonospace(monospace), TextStyle.Property.MONOSPACE);
    }

    public TextStylePatch font(final FontId font) {
        return this.with(this.values.withFont(font), TextStyle.Property.FONT);
    }

    public TextStylePatch size(final float size) {
        return this.with(this.values.withSize(size), TextStyle.Property.SIZE);
    }

    /**
     * Applies a patch after this one, with its properties winning and the rest kept.
     *
     * @param after the patch that wins
     * @return the patch of both in turn
     */
    public TextStylePatch then(final TextStylePatch after) {
        // Returning either patch unchanged saves building a new one, and the result equals the
        // merged patch anyway.
        if (after.isEmpty()) return this;
        if (this.isEmpty()) return after;

        final EnumSet<TextStyle.Property> all = EnumSet.noneOf(TextStyle.Property.class);
        all.addAll(this.properties);
        all.addAll(after.properties);
        // Properties named only by this patch keep their own values, those named by after take its
        // values; both sets are merged so all of them apply.
        return new TextStylePatch(this.values.merge(after.values, after.properties), all);
    }

    /**
     * Applies this patch to a style, overwriting the properties it names with its values.
     */
    public TextStyle apply(final TextStyle base) {
        // An empty patch returns the base itself, not an equal copy.
        return this.properties.isEmpty() ? base : base.merge(this.values, this.properties);
    }

    private TextStylePatch with(final TextStyle values, final TextStyle.Property property) {
        // Adding an already named property is harmless, since the set ignores duplicates and the
        // new value replaces the old one.
        final EnumSet<TextStyle.Property> all = EnumSet.of(property);
        all.addAll(this.properties);
        return new TextStylePatch(values, all);
    }
}
