package org.renvebex.strata.api.layout;

/**
 * Where a component sits in the space its parent gives it: one of nine points, or filling it.
 */
public enum Anchor {
    /**
     * The nine point anchors pair each of LEFT, CENTER and RIGHT with each of TOP, MIDDLE and
     * BOTTOM exactly once, listed row by row from the top.
     */
    TOP_LEFT(HorizontalAlignment.LEFT, VerticalAlignment.TOP),
    TOP_CENTER(HorizontalAlignment.CENTER, VerticalAlignment.TOP),
    TOP_RIGHT(HorizontalAlignment.RIGHT, VerticalAlignment.TOP),
    MIDDLE_LEFT(HorizontalAlignment.LEFT, VerticalAlignment.MIDDLE),
    CENTER(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE),
    MIDDLE_RIGHT(HorizontalAlignment.RIGHT, VerticalAlignment.MIDDLE),
    BOTTOM_LEFT(HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM),
    BOTTOM_CENTER(HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM),
    BOTTOM_RIGHT(HorizontalAlignment.RIGHT, VerticalAlignment.BOTTOM),
    /**
     * FILL is the only anchor that uses STRETCH, and it uses it on both axes.
     */
    FILL(HorizontalAlignment.STRETCH, VerticalAlignment.STRETCH);

    private final HorizontalAlignment horizontal;
    private final VerticalAlignment vertical;

    Anchor(final HorizontalAlignment horizontal, final VerticalAlignment vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    /**
     * The horizontal alignment of this anchor.
     *
     * @return the horizontal alignment
     */
    public HorizontalAlignment horizontal() {
        return this.horizontal;
    }

    /**
     * The vertical alignment of this anchor.
     *
     * @return the vertical alignment
     */
    public VerticalAlignment vertical() {
        return this.vertical;
    }
}
