package org.renvebex.strata.api.visual;

import org.renvebex.strata.api.geometry.Size;

/**
 * A node with visual content of a given size.
 */
public interface Visual
{
    /**
     * The size of this visual.
     *
     * @return The size.
     */
    Size size();
}
