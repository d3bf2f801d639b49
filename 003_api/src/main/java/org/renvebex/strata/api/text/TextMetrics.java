package org.renvebex.strata.api.text;

/**
 * Determines the metrics of text.
 */
public interface TextMetrics {

    /// The advance width of the span.
    float width(final TextSpan span);

    /// The line height of the style.
    float lineHeight(final TextStyle style);

    /// The ascent, the room above the baseline within a line.
    default float ascent(final TextStyle style) {
        // Only an estimate, 80% of the line height; a line height of 20 gives an ascent of 16.
        // Implementations with real font data can override it.
        return this.lineHeight(style) * 0.8f;
    }

    /// The version of the metrics, which changes whenever a measurement can give a
    /// result it did not give before.
    default long version() {
        // A constant 0 states that the measurements never change; cached layouts keyed on the
        // version therefore stay valid forever.
        return 0L;
    }
}
