package org.renvebex.strata.core.layout;

import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.layout.HorizontalAlignment;

/**
 * Helpers for right-to-left flow: mirroring positions within a layout box, and swapping horizontal
 * keys and alignments.
 */
public final class Flow {

    private Flow() {
    }

    /**
     * Mirrors a rect's x within its layout box, keeping the width: the gap from the leading edge
     * becomes the gap from the trailing edge.
     *
     * @param rect the laid out left-to-right rect
     * @param box  the layout box it was laid out in
     * @return the rect, mirrored for right-to-left
     */
    public static Rect mirror(Rect rect, Rect box) {
        // box.x() + box.right() - rect.right() equals box.x() plus the gap to the trailing edge;
        // in a box at x 0 width 100, a rect 10..30 becomes 70..90.
        return new Rect(box.x() + box.right() - rect.right(), rect.y(), rect.width(), rect.height());
    }

    /**
     * Mirrors an x coordinate within its layout box.
     *
     * @param x   the x coordinate
     * @param box the layout box
     * @return the mirrored x coordinate
     */
    public static float mirrorX(float x, Rect box) {
        // Same reflection for a point: in a box at x 10 width 100, x 20 maps to 100.
        return box.x() + box.right() - x;
    }

    /**
     * Fixes a horizontal direction key: a right-to-left row swaps left and right.
     *
     * @param key            the key as pressed
     * @param rightToLeft    whether the row flows right to left
     * @return the directional key
     */
    public static Key key(Key key, boolean rightToLeft) {
        if (!rightToLeft) {
            return key;
        }
        return switch (key) {
            case LEFT -> Key.RIGHT;
            case RIGHT -> Key.LEFT;
            default -> key;
        };
    }

    /**
     * Resolves a horizontal alignment against the flow: in a right-to-left row left and stretch
     * become right, right becomes left, and center stays.
     *
     * @param alignment      the alignment as declared
     * @param rightToLeft    whether the row flows right to left
     * @return the alignment that places with absolute coordinates
     */
    public static HorizontalAlignment resolve(HorizontalAlignment alignment, boolean rightToLeft) {
        if (!rightToLeft) {
            return alignment;
        }
        return switch (alignment) {
            // Stretch maps to right because a child narrower than the box must hug the leading
            // edge, which is on the right in this flow.
            case LEFT, STRETCH -> HorizontalAlignment.RIGHT;
            case RIGHT -> HorizontalAlignment.LEFT;
            case CENTER -> HorizontalAlignment.CENTER;
        };
    }
}
