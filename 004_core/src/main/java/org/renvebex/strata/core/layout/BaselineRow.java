package org.renvebex.strata.core.layout;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.layout.VerticalAlignment;

/**
 * The shared baseline line of one row of baseline-aligned siblings.
 */
final class BaselineRow {

    private float line;
    private float below;
    private boolean any;

    static boolean aligns(Component<?> child) {
        return child.isVisible() && child.verticalAlignment() == VerticalAlignment.BASELINE;
    }

    void reset() {
        line = 0f;
        below = 0f;
        any = false;
    }

    /**
     * Folds one measured sibling into the line; baseline NaN falls back to bottom alignment, the
     * whole outer height above the line.
     */
    void add(float baseline, float outerHeight) {
        // The offset is how far the sibling reaches above the line; below is the rest of its
        // height, e.g. baseline 12 of height 16 leaves 4 below.
        var offset = offset(baseline, outerHeight);
        line = Math.max(line, offset);
        below = Math.max(below, outerHeight - offset);
        any = true;
    }

    float line() {
        return line;
    }

    float height() {
        // The row's height is the tallest reach above the line plus the deepest below it; an empty
        // row is 0.
        return any ? line + below : 0f;
    }

    /**
     * The laid-out top of the sibling, placing its baseline on the line.
     */
    float top(float rowTop, float baseline, float outerHeight) {
        // A sibling whose baseline is shorter than the line sits lower, e.g. line 12, baseline 8
        // gives rowTop + 4.
        return rowTop + line - offset(baseline, outerHeight);
    }

    private static float offset(float baseline, float outerHeight) {
        return Float.isNaN(baseline) ? outerHeight : baseline;
    }
}
