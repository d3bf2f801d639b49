package org.renvebex.strata.api.extension;

import java.util.Arrays;

import org.renvebex.strata.api.geometry.Rect;

/**
 * A vector outline: a path of edges and Bézier curves that a {@link Painter} draws by filling
 * or stroking.
 *
 * <p>Built with {@link Builder}. A {@code Shape} is immutable, knows its bounds (for fitting it
 * into a rect), and can {@linkplain #walk replay} itself into any {@link Sink}.
 */
public final class Shape {

    /**
     * Each verb consumes the coordinate count in its comment; walk relies on these counts to step
     * through coords.
     */
    private static final byte MOVE = 0;   // [x, y]
    private static final byte LINE = 1;   // [x, y]
    private static final byte QUAD = 2;   // [cx, cy, x, y]
    private static final byte CUBIC = 3;  // [c1x, c1y, c2x, c2y, x, y]
    private static final byte CLOSE = 4;  // []

    private final byte[] verbs;
    private final float[] coords;
    private final Rect bounds;

    private Shape(final byte[] verbs, final float[] coords, final Rect bounds) {
        this.verbs = verbs;
        this.coords = coords;
        this.bounds = bounds;
    }

    /** Starts building a shape. */
    public static Builder builder() {
        return new Builder();
    }

    /** The bounds of the outline's points, control points included, so they may be looser than the curve. */
    public Rect bounds() {
        return this.bounds;
    }

    /** Whether the shape has no segments at all. */
    public boolean isEmpty() {
        return this.verbs.length == 0;
    }

    /**
     * Replays the outline into {@code sink}, command by command.
     *
     * @param sink what receives the path
     */
    public void walk(final Sink sink) {
        // Coordinates are consumed in verb order, so verbs and coords have to stay in step.
        final float[] c = this.coords;
        int at = 0;
        for (final byte verb : this.verbs) {
            switch (verb) {
                case MOVE -> {
                    sink.moveTo(c[at], c[at + 1]);
                    at += 2;
                }
                case LINE -> {
                    sink.lineTo(c[at], c[at + 1]);
                    at += 2;
                }
                case QUAD -> {
                    sink.quadTo(c[at], c[at + 1], c[at + 2], c[at + 3]);
                    at += 4;
                }
                case CUBIC -> {
                    sink.cubicTo(c[at], c[at + 1], c[at + 2], c[at + 3], c[at + 4], c[at + 5]);
                    at += 6;
                }
                // CLOSE is the only verb left here, and it consumes no coordinates.
                default -> sink.close();
            }
        }
    }

    @Override
    public String toString() {
        return "Shape[segments=" + this.verbs.length + ", bounds=" + this.bounds + "]";
    }

    /**
     * A painter backend's path representation, fed by {@link #walk}.
     */
    public interface Sink {

        void moveTo(float x, float y);

        void lineTo(float x, float y);

        void quadTo(float cx, float cy, float x, float y);

        void cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y);

        void close();
    }

    /**
     * Builds a {@link Shape}. Coordinates are in layout units.
     */
    public static final class Builder {

        private static final double QUARTER = Math.PI / 2;

        private byte[] verbs = new byte[16];
        private float[] coords = new float[32];
        private int verbCount;
        private int coordCount;
        /**
         * current stays true once any moveTo has happened; closed marks that the last subpath was
         * ended.
         */
        private boolean current;     // a subpath is open
        private boolean closed;      // the open subpath has been closed
        private float startX, startY;
        private float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;

        private Builder() {
        }

        /** Begins a new subpath at ({@code x}, {@code y}). */
        public Builder moveTo(final float x, final float y) {
            finite(x, y);
            verb(MOVE);
            point(x, y);
            this.current = true;
            this.closed = false;
            this.startX = x;
            this.startY = y;
            return this;
        }

        /** Draws a line to ({@code x}, {@code y}). */
        public Builder lineTo(final float x, final float y) {
            finite(x, y);
            segment(LINE);
            point(x, y);
            return this;
        }

        /** Draws a quadratic Bézier through control ({@code cx}, {@code cy}) to ({@code x}, {@code y}). */
        public Builder quadTo(final float cx, final float cy,
                              final float x, final float y) {
            finite(cx, cy);
            finite(x, y);
            segment(QUAD);
            point(cx, cy);
            point(x, y);
            return this;
        }

        /** Draws a cubic Bézier through controls ({@code c1x}, {@code c1y}) and ({@code c2x}, {@code c2y}) to ({@code x}, {@code y}). */
        public Builder cubicTo(final float c1x, final float c1y, final float c2x, final float c2y,
                               final float x, final float y) {
            finite(c1x, c1y);
            finite(c2x, c2y);
            finite(x, y);
            segment(CUBIC);
            point(c1x, c1y);
            point(c2x, c2y);
            point(x, y);
            return this;
        }

        /**
         * Draws an arc along the ellipse inscribed in {@code oval}, beginning at {@code startRadians}
         * and sweeping {@code sweepRadians} (clamped to one full turn), with angles measured from the
         * positive x axis. A line from the current point joins the arc's start if the subpath is open.
         *
         * <p>The arc is emitted as cubic Bézier segments of at most a quarter turn each.
         */
        public Builder arc(final Rect oval, final float startRadians, final float sweepRadians) {
            if (!Float.isFinite(startRadians) || !Float.isFinite(sweepRadians)) {
                throw new IllegalArgumentException("Arc angles must be finite: "
                        + startRadians + ", " + sweepRadians);
            }
            finite(oval.x(), oval.y());
            finite(oval.width(), oval.height());

            final double rx = oval.width() / 2.0;
            final double ry = oval.height() / 2.0;
            final double cx = oval.x() + rx;
            final double cy = oval.y() + ry;
            // Clamping to one full turn in either direction keeps the arc from overlapping itself.
            final double sweep = Math.max(-Math.PI * 2, Math.min(Math.PI * 2, sweepRadians));

            double angle = startRadians;
            final float x0 = (float) (cx + rx * Math.cos(angle));
            final float y0 = (float) (cy + ry * Math.sin(angle));
            // If a subpath is open, it is joined by a line to the arc start rather than a new
            // subpath being begun.
            if (this.current && !this.closed) {
                lineTo(x0, y0);
            } else {
                moveTo(x0, y0);
            }

            // The epsilon stops float error from adding an extra piece. For example, a sweep of
            // exactly π becomes 2 pieces, not 3.
            final int pieces = (int) Math.ceil(Math.abs(sweep) / QUARTER - 1e-6);
            // A zero sweep adds only the start point.
            if (pieces == 0) {
                return this;
            }
            final double step = sweep / pieces;
            // This is the standard cubic control-length factor for a circular arc of angle step.
            // For a quarter turn it is 4/3·tan(π/8) ≈ 0.5523.
            final double k = 4.0 / 3.0 * Math.tan(step / 4.0);
            for (int i = 0; i < pieces; i++) {
                final double next = angle + step;
                final double cos0 = Math.cos(angle), sin0 = Math.sin(angle);
                final double cos1 = Math.cos(next), sin1 = Math.sin(next);
                cubicTo(
                        (float) (cx + rx * (cos0 - k * sin0)),
                        (float) (cy + ry * (sin0 + k * cos0)),
                        (float) (cx + rx * (cos1 + k * sin1)),
                        (float) (cy + ry * (sin1 - k * cos1)),
                        (float) (cx + rx * cos1),
                        (float) (cy + ry * sin1));
                angle = next;
            }
            return this;
        }

        /** Closes the current subpath (a line back to its start). */
        public Builder close() {
            // Closing with no open subpath, or closing twice, does nothing, so at most one CLOSE
            // follows each subpath.
            if (this.current && !this.closed) {
                verb(CLOSE);
                this.closed = true;
            }
            return this;
        }

        public Shape build() {
            // An empty builder would otherwise hold infinite min and max values, so ZERO is used
            // instead.
            final Rect bounds = this.verbCount == 0
                    ? Rect.ZERO
                    : Rect.ofEdges(this.minX, this.minY, this.maxX, this.maxY);
            // The copies are trimmed to the used length, which also keeps the Shape independent of
            // the builder after more calls.
            return new Shape(
                    Arrays.copyOf(this.verbs, this.verbCount),
                    Arrays.copyOf(this.coords, this.coordCount),
                    bounds);
        }

        // Segments need an open subpath; after a close, the next segment starts a new subpath
        // at the previous subpath's start point.
        private void segment(final byte verb) {
            if (!this.current) {
                throw new IllegalStateException("Start a subpath with moveTo before adding segments");
            }
            if (this.closed) {
                // A drawing segment after close starts implicitly at the closed subpath's start
                // point, matching common path semantics.
                verb(MOVE);
                point(this.startX, this.startY);
                this.closed = false;
            }
            verb(verb);
        }

        private void verb(final byte verb) {
            if (this.verbCount == this.verbs.length) {
                this.verbs = Arrays.copyOf(this.verbs, this.verbs.length * 2);
            }
            this.verbs[this.verbCount++] = verb;
        }

        private static void finite(final float x, final float y) {
            if (!Float.isFinite(x) || !Float.isFinite(y)) {
                throw new IllegalArgumentException("Shape coordinates must be finite: " + x + ", " + y);
            }
        }

        private void point(final float x, final float y) {
            if (this.coordCount + 2 > this.coords.length) {
                // Doubling growth keeps appends amortized O(1). Points are always added in pairs,
                // so one doubling is enough.
                this.coords = Arrays.copyOf(this.coords, this.coords.length * 2);
            }
            this.coords[this.coordCount++] = x;
            this.coords[this.coordCount++] = y;
            // The bounds include control points, which is why bounds() can be looser than the
            // drawn curve.
            this.minX = Math.min(this.minX, x);
            this.minY = Math.min(this.minY, y);
            this.maxX = Math.max(this.maxX, x);
            this.maxY = Math.max(this.maxY, y);
        }
    }
}
