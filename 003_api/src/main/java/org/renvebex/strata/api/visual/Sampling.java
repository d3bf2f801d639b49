package org.renvebex.strata.api.visual;

/**
 * How a bitmap is filtered when scaled. {@link #NEAREST} samples the single closest pixel, which keeps pixel art crisp; {@link #LINEAR}
 * blends neighbors for smooth results.
 */
public enum Sampling
{
    /** Single-pixel sampling. Keeps pixel art crisp. */
    NEAREST,
    /** Blends neighboring pixels. Smooths scaled bitmap art. */
    LINEAR
}
