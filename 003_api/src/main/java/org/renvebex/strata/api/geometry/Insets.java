package org.renvebex.strata.api.geometry;

/**
 * Per-edge insets in pixels.
 *
 * @param left the left inset
 * @param top the top inset
 * @param right the right inset
 * @param bottom the bottom inset
 */
public record Insets(float left, float top, float right, float bottom) {

    /**
     * Shared insets with no inset on any edge.
     */
    public static final Insets NONE = new Insets(0.0f, 0.0f, 0.0f, 0.0f);

    /**
     * Creates uniform insets.
     *
     * @param all the inset for every edge
     * @return the insets
     */
    public static Insets of(final float all) {
        // For example, of(4) gives 4 on every edge, with horizontal() and vertical() both 8.
        return new Insets(all, all, all, all);
    }

    /**
     * Creates symmetric insets.
     *
     * @param horizontal the left and right inset
     * @param vertical the top and bottom inset
     * @return the insets
     */
    public static Insets of(final float horizontal, final float vertical) {
        // Left and right take the first argument; for example, of(2, 5) gives Insets(2, 5, 2, 5).
        return new Insets(horizontal, vertical, horizontal, vertical);
    }

    /**
     * The total horizontal inset.
     *
     * @return the left plus right insets
     */
    public float horizontal() {
        return this.left + this.right;
    }

    /**
     * The total vertical inset.
     *
     * @return the top plus bottom insets
     */
    public float vertical() {
        return this.top + this.bottom;
    }

}
