package org.renvebex.strata.spi;

import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.visual.Visual;

/**
 * The visual drawn in place of a pixel buffer a backend cannot show: one shared instance.
 */
final class PixelsPlaceholder implements Visual {

    /**
     * There is one shared instance, and the constructor is private so no other can be made.
     */
    static final Visual INSTANCE = new PixelsPlaceholder();

    /**
     * The size is a unit 1 by 1, so the placeholder is stretched to whatever rect it is drawn
     * into.
     */
    private static final Size SIZE = new Size(1f, 1f);

    private PixelsPlaceholder() {
    }

    public Size size() {
        return SIZE;
    }

    @Override
    public String toString() {
        return "PixelsPlaceholder";
    }
}
