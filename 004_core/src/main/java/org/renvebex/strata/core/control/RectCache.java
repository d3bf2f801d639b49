package org.renvebex.strata.core.control;

import org.renvebex.strata.api.geometry.Rect;

/** A rectangle cache for hot paths: returns the stored instance while the coordinates repeat. */
public final class RectCache {

    private Rect rect = Rect.ZERO;

    /** The rectangle for the coordinates, sharing the stored instance when they repeat. */
    public Rect at(float x, float y, float width, float height) {
        Rect last = this.rect;
        if (last.x() != x
                || last.y() != y
                || last.width() != Math.max(0, width)
                || last.height() != Math.max(0, height)) {
            // A fresh instance is made on change, so a rect already returned is never altered.
            this.rect = new Rect(x, y, width, height);
        }
        return this.rect;
    }
}
