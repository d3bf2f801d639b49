package org.renvebex.strata.core.layout;

/**
 * The speed of scroll-on-hover near a scrolling viewport's edge.
 */
public final class EdgeScroll {

    /**
     * The width of the hot zone from each edge, in pixels.
     */
    public static final float ZONE = 16f;

    private EdgeScroll() {
    }

    /**
     * The scroll step while a drag hovers an edge: one line scaled by how near the pointer is to the
     * edge, at least an eighth of a line; zero outside the zone, when there is no room to scroll in
     * that direction, or when the line size is not positive.
     *
     * @param position  the pointer along the scroll axis
     * @param start     the viewport's leading edge
     * @param end       the viewport's trailing edge
     * @param line      one line, in pixels
     * @param scroll    the current scroll offset
     * @param maxScroll the largest scroll offset
     * @return the scroll delta to apply, in pixels (negative up or left)
     */
    public static float step(float position, float start, float end, float line, float scroll, float maxScroll) {
        // Written as a negated conjunction so a NaN position or line also returns zero.
        if (!(position >= start && position < end && line > 0f)) {
            return 0f;
        }
        var fromStart = position - start;
        var fromEnd = end - position;
        // At the exact midpoint of a narrow viewport the leading edge wins, since ties go to
        // fromStart.
        if (fromStart < ZONE && fromStart <= fromEnd && scroll > 0f) {
            return -line * speed(fromStart);
        }
        if (fromEnd < ZONE && fromEnd < fromStart && scroll < maxScroll) {
            return line * speed(fromEnd);
        }
        return 0f;
    }

    private static float speed(float distance) {
        // Speed grows linearly toward the edge: distance 0 gives a full line, 8 gives half, and it
        // never falls below an eighth inside the zone.
        return Math.max(0.125f, (ZONE - distance) / ZONE);
    }
}
