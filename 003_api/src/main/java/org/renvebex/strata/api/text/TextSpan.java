package org.renvebex.strata.api.text;

import java.util.Objects;

/**
 * A contiguous piece of text with a single style.
 */
///
///
/// A span holding an inline element has the object replacement character,
/// U+FFFC, as its text, standing in for the slot the element takes.
///
/// @param text the text of the span
/// @param style the style of the span
/// @param element the [inline element][InlineElement] this slot carries, or null if the span paints its text
public record TextSpan(String text, TextStyle style, InlineElement element) {

    /**
     * The character an inline element takes.
     */
    public static final String OBJECT_REPLACEMENT = "\uFFFC";

    public TextSpan {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(style, "style");
        // A text span may still hold U+FFFC without an element; only the opposite case is
        // rejected.
        if (element != null && !OBJECT_REPLACEMENT.equals(text)) {
            throw new IllegalArgumentException("A span with an element must hold U+FFFC as its text");
        }
    }

    /**
     * A span that paints its own text.
     */
    public TextSpan(final String text, final TextStyle style) {
        this(text, style, null);
    }

    /**
     * A span painting its own text with the default style.
     */
    public static TextSpan of(final String text) {
        return new TextSpan(text, TextStyle.DEFAULT);
    }

    /**
     * A span carrying an inline element.
     *
     * @param element the element the slot draws
     * @param style the style of the slot
     */
    public static TextSpan of(final InlineElement element, final TextStyle style) {
        // The element is checked before construction because the canonical constructor would treat
        // a null element as a plain text span.
        return new TextSpan(OBJECT_REPLACEMENT, style, Objects.requireNonNull(element, "element"));
    }

    /**
     * Checks whether the span carries an inline element.
     */
    public boolean isInline() {
        return this.element != null;
    }

    /**
     * Replaces the text, keeping the style; the element is kept only while the text
     * is still the object replacement character.
     */
    public TextSpan withText(final String text) {
        // Any other text drops the element, so the span never breaks the rule that an element
        // needs U+FFFC.
        return new TextSpan(text, this.style, OBJECT_REPLACEMENT.equals(text) ? this.element : null);
    }

    /**
     * Replaces the style.
     */
    public TextSpan withStyle(final TextStyle style) {
        // The text is kept as it is, so an inline span stays valid.
        return new TextSpan(this.text, style, this.element);
    }
}
