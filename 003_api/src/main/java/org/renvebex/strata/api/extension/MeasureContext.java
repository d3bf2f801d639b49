package org.renvebex.strata.api.extension;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.TextMetrics;

/**
 * Measurement services used during layout. A container can measure its children through
 * {@link #measure(org.renvebex.strata.api.component.Component, float, float)}.
 */
public interface MeasureContext {

    /**
     * The text metrics to use for text measurements during layout.
     *
     * @return the text metrics
     */
    TextMetrics text();

    /**
     * Measures {@code child} within the offered width and height.
     *
     * @param child child to be measured
     * @param w suggested width
     * @param h suggested height
     * @return suggested size
     */
    Size measure(Component<?> child, float w, float h);

    /**
     * The smallest usable size the child reports, independent of any offer.
     *
     * @param child the child to measure
     * @return the child's minimum size
     */
    Size minimumSize(final Component<?> child);

    /**
     * Returns the child's baseline, letting a layout align items on a shared text baseline.
     *
     * @param child the child to inspect
     * @return its baseline
     */
    float baseline(final Component<?> child);
}
