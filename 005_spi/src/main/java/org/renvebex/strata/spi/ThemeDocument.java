package org.renvebex.strata.spi;

import java.util.Objects;

/**
 * One raw theme document as a backend found it.
 *
 * @param origin  Where the document came from, such as a file or resource path.
 * @param content The document's text.
 * @param layer   Identifies the layer the document belongs to. Defaults to the origin.
 */
public record ThemeDocument(String origin, String content, String layer) {

    /**
     * All three parts must be non-null, and the two-argument constructor reuses the origin as the
     * layer.
     */
    public ThemeDocument {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(layer, "layer");
    }

    /**
     * A document whose layer is its origin.
     *
     * @param origin  Where the document came from.
     * @param content The document's text.
     */
    public ThemeDocument(final String origin, final String content) {
        // Two documents from the same origin share one layer.
        this(origin, content, origin);
    }

}
