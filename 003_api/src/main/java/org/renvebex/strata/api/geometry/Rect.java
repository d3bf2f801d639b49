package org.renvebex.strata.api.geometry;

/**
 * An axis-aligned rectangle in pixels. A negative width or height is clamped to zero.
 *
 * @param x the left edge
 * @param y the top edge
 * @param width the width
 * @param height the height
 */
public record Rect(float x, float y, float width, float height) {

    /**
     * The empty rectangle at the origin.
     */
    public static final Rect ZERO = new Rect(0.0f, 0.0f, 0.0f, 0.0f);

    /**
     * Creates a rectangle, clamping a negative size to zero.
     */
    public Rect {
        // For example, new Rect(0, 0, -5, 3) has width 0, so no stored rectangle ever has a
        // negative size.
        width = Math.max(0.0f, width);
        height = Math.max(0.0f, height);
    }

    /**
     * Creates a rectangle from its edges.
     *
     * @param left the left edge
     * @param top the top edge
     * @param right the right edge
     * @param bottom the bottom edge
     * @return the rectangle
     */
    public static Rect ofEdges(final float left, final float top, final float right, final float bottom) {
        // When right is left of left, the width clamps to 0 and the rectangle keeps x = left.
        return new Rect(left, top, right - left, bottom - top);
    }

    /**
     * The right edge.
     *
     * @return x plus width
     */
    public float right() {
        return this.x + this.width;
    }

    /**
     * The bottom edge.
     *
     * @return y plus height
     */
    public float bottom() {
        return this.y + this.height;
    }

    /**
     * Whether the rectangle has no area.
     *
     * @return true when width or height is zero
     */
    public boolean isEmpty() {
        return this.width <= 0.0f || this.height <= 0.0f;
    }

    /**
     * Whether a point lies inside; the left and top edges are inside, the right and bottom edges are not.
     *
     * @param px the point's x
     * @param py the point's y
     * @return true when inside
     */
    public boolean contains(final float px, final float py) {
        // The edges are half-open: Rect(0, 0, 10, 10) contains (0, 0) but not (10, 10), so two
        // rectangles that touch never both claim a point.
        return px >= this.x && py >= this.y && px < this.right() && py < this.bottom();
    }

    /**
     * Whether the two rectangles share any area.
     *
     * @param other the other rectangle
     * @return true when they overlap
     */
    public boolean intersects(final Rect other) {
        // Strict comparisons mean rectangles that only touch at an edge do not intersect.
        return other.x < this.right() && this.x < other.right() && other.y < this.bottom() && this.y < other.bottom();
    }

    /**
     * The overlap of the two rectangles, empty when they do not overlap.
     *
     * @param other the other rectangle
     * @return the overlap, never null
     */
    public Rect intersect(final Rect other) {
        final float left = Math.max(this.x, other.x);
        final float top = Math.max(this.y, other.y);
        // With no overlap the size clamps to 0 at the larger corner. For example, (0, 0, 10, 10)
        // with (20, 0, 5, 5) gives x = 20 and width 10 - 20, clamped to 0.
        return new Rect(left, top, Math.min(this.right(), other.right()) - left,
                Math.min(this.bottom(), other.bottom()) - top);
    }

    /**
     * The rectangle with the insets taken off each edge.
     *
     * @param insets the insets
     * @return the smaller rectangle
     */
    public Rect shrink(final Insets insets) {
        // Insets wider than the rectangle clamp its size to 0, but x and y still move in by the
        // left and top insets.
        return new Rect(this.x + insets.left(), this.y + insets.top(),
                this.width - insets.horizontal(), this.height - insets.vertical());
    }

    /**
     * The rectangle with the insets added to each edge.
     *
     * @param insets the insets
     * @return the larger rectangle
     */
    public Rect grow(final Insets insets) {
        return new Rect(this.x - insets.left(), this.y - insets.top(),
                this.width + insets.horizontal(), this.height + insets.vertical());
    }

}
