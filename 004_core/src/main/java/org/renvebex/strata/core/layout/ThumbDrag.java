package org.renvebex.strata.core.layout;

/**
 * The thumb-grab interaction of a scroll track: a press on the thumb starts a drag that keeps the grab offset within the thumb, a press
 * elsewhere on the track pages one step toward the press, and a press outside the track stops any drag.
 */
public final class ThumbDrag {
    private final ScrollTrack bar;
    private final boolean vertical;

    private boolean dragging;
    private float grab;

    /**
     * Creates a drag interaction driven by the supplied {@link ScrollTrack} track in the vertical or horizontal orientation.
     */
    public ThumbDrag(final ScrollTrack bar, final boolean vertical) {
        this.bar = bar;
        this.vertical = vertical;
    }

    /**
     * Starts a drag or pages from a pointer press, returning the new offset or {@link Float#NaN} for a miss.
     */
    public float press(final float x, final float y, final float offset, final float maxOffset, final float page) {
        // Any press ends a drag that is still running, including a press that misses.
        this.dragging = false;
        if (!this.bar.track().contains(x, y)) {
            // A miss is signalled with NaN, which callers must test with Float.isNaN, since NaN
            // never equals itself.
            return Float.NaN;
        }

        final var thumb = this.bar.thumb(offset, maxOffset);
        final var along = this.vertical ? y : x;
        final var thumbStart = this.vertical ? thumb.y() : thumb.x();
        if (thumb.contains(x, y)) {
            this.dragging = true;
            // The grab offset keeps the pressed point fixed under the pointer while dragging.
            this.grab = along - thumbStart;
            return offset; // grabbed: later pointer moves shift the offset
        }

        // A press beside the thumb pages toward the side it landed on.
        final var towards = along < thumbStart ? -page : page;
        return offset + towards;
    }

    public boolean isDragging() {
        return this.dragging;
    }

    /**
     * Continues a drag with the pointer position, returning the new offset.
     */
    public float drag(final float x, final float y, final float maxOffset) {
        // Subtracting the grab turns the pointer position back into the thumb's start position.
        return this.bar.offsetForThumbAt((this.vertical ? y : x) - this.grab, maxOffset);
    }

    public void release() {
        this.dragging = false;
    }
}
