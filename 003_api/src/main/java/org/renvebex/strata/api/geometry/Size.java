package org.renvebex.strata.api.geometry;

/**
 * An immutable width/height pair in pixels, used by measurement.
 *
 * @param width the width
 * @param height the height
 */
public record Size(float width, float height) {

    /**
     * Shared size for zero extent.
     */
    public static final Size ZERO = new Size(0.0f, 0.0f);

}
