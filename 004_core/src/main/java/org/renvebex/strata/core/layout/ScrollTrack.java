package org.renvebex.strata.core.layout;

import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.theme.Paint;

/**
 * The geometry of one scroll bar: a painted thumb sized to the viewport-to-extent ratio with a minimum length and positioned by (or mapped back to) a
 * scroll offset. A horizontal bar can be reversed to anchor its thumb from the track's right. The track is assumed already direction-resolved.
 */
public final class ScrollTrack {
    private final boolean vertical;
    private final float minThumbLength;

    private Rect track;
    private float visible;
    private float extent;
    private boolean reversed;
    private Rect thumb;
    private float thumbOffset;
    private float thumbMaxOffset;

    /** A bar with the standard thumb minimum length. */
    public ScrollTrack(final boolean vertical) {
        this(vertical, 32);
    }

    /** A bar with a custom thumb minimum length. */
    public ScrollTrack(final boolean vertical, final float minThumbLength) {
        this.vertical = vertical;
        this.minThumbLength = minThumbLength;
        this.track = Rect.ZERO;
    }

    /** Set the track bounds and the visible length over the total extent, invalidating the thumb only when any changed, so a steady bar keeps its memoized thumb. */
    public void update(final Rect track, final float visible, final float extent) {
        // Exact comparisons; any change drops the memoized thumb.
        if (!track.equals(this.track) || visible != this.visible || extent != this.extent) {
            this.track = track;
            this.visible = visible;
            this.extent = extent;
            this.thumb = null;
        }
    }

    /**
     * Sets whether this bar runs <em>reversed</em>, with its thumb measured from the track's right. Only horizontal bars honour it; {@link #track()} stays the
     * track's physical rectangle.
     */
    public void setReversed(final boolean reversed) {
        if (reversed != this.reversed) {
            this.reversed = reversed;
            this.thumb = null;
        }
    }

    /** Whether this horizontal bar is anchored from its right; vertical bars are never reversed. */
    public boolean isReversed() {
        return this.reversed && !this.vertical;
    }

    /** The track rectangle. */
    public Rect track() {
        return this.track;
    }

    private float trackLength() {
        return this.vertical ? this.track.height() : this.track.width();
    }

    private float thumbLength() {
        final var track = trackLength();
        // With nothing to scroll the thumb fills the whole track.
        if (this.extent <= 0 || this.visible >= this.extent) {
            return track;
        }
        // The minimum never exceeds half the track, and the thumb is kept at least 8 units short
        // of the track when possible so it can still move; e.g. track 200, visible 100, extent
        // 1000 gives 20, raised to 32.
        final var least = Math.min(this.minThumbLength, track * 0.5f);
        var length = track * this.visible / this.extent;
        length = Math.max(length, least);
        length = Math.min(length, Math.max(least, track - 8));
        return Math.min(length, track);
    }

    /** The thumb rectangle for an offset within a maximum offset, memoized per state. */
    public Rect thumb(final float offset, final float maxOffset) {
        if (this.thumb != null && offset == this.thumbOffset && maxOffset == this.thumbMaxOffset) {
            return this.thumb;
        }
        final var length = thumbLength();
        final var travel = trackLength() - length;
        // The ratio is clamped to 0..1 so an out-of-range offset still places the thumb on the
        // track.
        final var along = maxOffset <= 0 ? 0 : travel * Math.max(0, Math.min(1, offset / maxOffset));
        if (this.vertical) {
            this.thumb = new Rect(this.track.x(), this.track.y() + along, this.track.width(), length);
        } else {
            final var x = this.reversed ? this.track.right() - along - length : this.track.x() + along;
            this.thumb = new Rect(x, this.track.y(), length, this.track.height());
        }
        this.thumbOffset = offset;
        this.thumbMaxOffset = maxOffset;
        return this.thumb;
    }

    /** The scroll offset a thumb start (the top for a vertical bar, the left for a horizontal one) at the physical coordinate maps to. */
    public float offsetForThumbAt(final float thumbStart, final float maxOffset) {
        final var travel = trackLength() - thumbLength();
        // A thumb filling the track has nowhere to travel, which also avoids dividing by zero.
        if (travel <= 0) {
            return 0;
        }
        if (isReversed()) {
            // The result is not clamped; callers pass it through scrollTo, which clamps.
            return (this.track.right() - thumbLength() - thumbStart) / travel * maxOffset;
        }
        final var start = this.vertical ? this.track.y() : this.track.x();
        return (thumbStart - start) / travel * maxOffset;
    }

    /** Paints the track and the thumb. */
    public void paint(final Painter painter, final float offset, final float maxOffset, final Paint trackPaint, final Paint thumbPaint) {
        trackPaint.paint(painter, this.track);
        thumbPaint.paint(painter, thumb(offset, maxOffset));
    }
}
