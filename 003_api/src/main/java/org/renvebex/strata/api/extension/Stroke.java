package org.renvebex.strata.api.extension;

import java.util.Objects;

/**
 * Style says how a stroke is drawn: {@code width} is the stroke extent perpendicular to the path, in
 * theme-relative units (multiply by {@link Painter#pixelsPerUnit} for pixels). {@code cap} and {@code join} shape the
 * stroke's ends ({@linkplain Cap}) and corners ({@link Join}), which matters most for thick strokes and angled polylines.
 */
public record Stroke(float width, Cap cap, Join join) {

    /**
     * Validates the stroke.
     *
     * @param width stroke width in theme-relative units, finite and not negative
     * @param cap stroke cap style
     * @param join stroke join style
     */
    public Stroke {
        // The negated comparison rejects NaN and negative widths; the second test rejects positive
        // infinity.
        if (!(width >= 0) || Float.isInfinite(width)) {
            throw new IllegalArgumentException("Stroke width must be finite and not negative: " + width);
        }
        // Cap and join must be set; of(width) supplies defaults for callers who don't care.
        Objects.requireNonNull(cap, "cap");
        Objects.requireNonNull(join, "join");
    }

    public static Stroke of(final float width) {
        // The defaults are butt ends with mitered corners.
        return new Stroke(width, Cap.BUTT, Join.MITER);
    }

    /** Cap draws the terminator at each end of a path. */
    public enum Cap {
        /**
         * The stroke ends flush at the endpoint.
         */
        BUTT,
        /**
         * A half disc is added so the stroke is fully rounded.
         */
        ROUND,
        /**
         * A half square is added so the stroke visibly continues.
         */
        SQUARE
    }

    /** Join draws the style of a corner in a polygonal path. */
    public enum Join {
        /**
         * corner is brought to a sharp point where the two edges meet
         */
        MITER,
        /**
         * corner is brought to a rounded point where edges curve to meet up with each other
         */
        ROUND,
        /**
         * corner is brought to a pointed bevel where the edges meet
         */
        BEVEL,
    }
}
