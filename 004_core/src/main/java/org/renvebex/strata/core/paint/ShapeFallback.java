package org.renvebex.strata.core.paint;

import java.util.Arrays;
import java.util.List;

import org.renvebex.strata.api.extension.Gradient;
import org.renvebex.strata.api.extension.Shape;
import org.renvebex.strata.api.extension.Stroke;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.spi.Canvas;

/**
 * Scanline rasterisation of shapes, strokes, shadows and gradients onto a {@code Canvas} that
 * can only fill rectangles and vertical gradients. Each shape is flattened into polygons, its
 * edges are filled with the nonzero winding rule, and every run of covered pixels becomes one
 * rectangle fill.
 */
final class ShapeFallback {

    /**
     * Upper bound on the scan rows of one fill; a taller shape is resampled into this many
     * rows of equal height.
     */
    static final int MAX_ROWS = 2048;
    /**
     * Upper bound on the columns a gradient with a horizontal component is split into.
     */
    static final int MAX_COLUMNS = 1024;

    /**
     * Upper bound on the rings a shadow's blur is split into.
     */
    static final int MAX_SHADOW_LAYERS = 6;

    /**
     * One full turn in radians, used as the sweep of closed ellipses and circles and as the clamp
     * on arc sweeps.
     */
    private static final double TURN = 2.0 * Math.PI;

    /**
     * Upper bound on the chords a curve is flattened into, at roughly one chord per two pixels
     * of its length.
     */
    private static final int MAX_SEGMENTS = 256;

    /** Reused across draws. */
    private final Flattener flattener = new Flattener();

    private Canvas canvas;
    /**
     * Size of one pixel in units; every snap, row height, ring count and curve resolution derives
     * from it, so it must be set before drawing.
     */
    private float step = 1f;

    // Scratch buffers, grown by doubling and reused across calls.

    // Active edge list, packed x0,y0,x1,y1 with y0 < y1 and a matching winding per edge.
    private float[] edges = new float[256];
    private byte[] windings = new byte[64];
    private int edgeCount;
    private float minY = Float.POSITIVE_INFINITY;
    private float maxY = Float.NEGATIVE_INFINITY;

    // The current point list: one closed polygon under construction.
    private float[] polygon = new float[128];
    private int polygonCount;

    // The current row's edge crossings, sorted by x, with each edge's winding alongside.
    private float[] crossings = new float[32];
    private byte[] crossingWindings = new byte[32];
    private float[] runs = new float[32];
    private int runCount;
    private float[] pending = new float[32];
    private int pendingCount;

    // A stroke's centre-line, gathered from the flattened path before it is offset into quads.
    private float[] path = new float[128];
    private int pathCount;

    void begin(Canvas canvas) {
        this.canvas = canvas;
    }

    /** Stores the size of one pixel in units, used for snapping and curve resolution. */
    void pixelsPerUnit(float pixelsPerUnit) {
        step = 1f / pixelsPerUnit;
    }

    void line(float x1, float y1, float x2, float y2, Stroke stroke, int argb) {
        // The centre-line buffer is shared with the flattener, so it is reset before the two end
        // points are written.
        pathCount = 0;
        pathPoint(x1, y1);
        pathPoint(x2, y2);
        strokePath(path, 2, false, stroke);
        fillEdges(argb);
    }

    void polyline(float[] points, int count, Stroke stroke, int argb) {
        strokePath(points, count, false, stroke);
        fillEdges(argb);
    }

    void fillRoundRect(Rect rect, float radius, int argb) {
        // The negated test also sends a NaN radius down the plain rectangle path.
        if (!(radius > 0)) {
            canvas.fill(rect, argb);
            return;
        }
        roundRect(rect.x(), rect.y(), rect.right(), rect.bottom(), radius);
        endPolygon(0);
        fillEdges(argb);
    }

    void strokeRect(Rect rect, float radius, float width, int argb) {
        // When the frame is at least as thick as half the rectangle, no hole is left, so the whole
        // shape is filled instead.
        if (width * 2 >= rect.width() || width * 2 >= rect.height()) {
            fillRoundRect(rect, radius, argb);
            return;
        }
        if (!(radius > 0)) {
            // Square corners: the frame is four plain rectangles.
            final Canvas c = canvas;
            c.fill(new Rect(rect.x(), rect.y(), rect.width(), width), argb);
            c.fill(new Rect(rect.x(), rect.bottom() - width, rect.width(), width), argb);
            c.fill(new Rect(rect.x(), rect.y() + width, width, rect.height() - (2 * width)), argb);
            c.fill(new Rect(rect.right() - width, rect.y() + width, width, rect.height() - (2 * width)), argb);
            return;
        }
        roundRect(rect.x(), rect.y(), rect.right(), rect.bottom(), radius);
        // The outer boundary winds +1 and the inner one -1, so under the nonzero rule they cancel
        // inside and leave only the frame.
        endPolygon(1);
        roundRect(
                rect.x() + width, rect.y() + width, rect.right() - width, rect.bottom() - width,
                Math.max(0, radius - width));
        endPolygon(-1);
        fillEdges(argb);
    }

    void fillEllipse(Rect oval, int argb) {
        final float rx = oval.width() / 2;
        final float ry = oval.height() / 2;
        arcPoints(oval.x() + rx, oval.y() + ry, rx, ry, 0, TURN);
        endPolygon(0);
        fillEdges(argb);
    }

    void strokeEllipse(Rect oval, float width, int argb) {
        final float rx = oval.width() / 2;
        final float ry = oval.height() / 2;
        // A stroke as wide as the smaller radius leaves no hole, so the ellipse is filled whole.
        if (width >= Math.min(rx, ry)) {
            fillEllipse(oval, argb);
            return;
        }
        final float cx = oval.x() + rx;
        final float cy = oval.y() + ry;
        arcPoints(cx, cy, rx, ry, 0, TURN);
        endPolygon(1);
        arcPoints(cx, cy, rx - width, ry - width, 0, TURN);
        endPolygon(-1);
        fillEdges(argb);
    }

    void strokeArc(Rect oval, float startRadians, float sweepRadians, Stroke stroke, int argb) {
        final float rx = oval.width() / 2;
        final float ry = oval.height() / 2;
        final float cx = oval.x() + rx;
        final float cy = oval.y() + ry;
        // The width is capped at the smaller radius so the inner arc's radii never go negative.
        final float width = Math.min(stroke.width(), Math.min(rx, ry));
        final float half = width / 2;
        // These are the radii of the stroke's centre-line, where caps are centred.
        final float r1x = rx - half;
        final float r1y = ry - half;
        double start = startRadians;
        double sweep = sweepRadians;
        // Square caps extend the arc by about half the stroke width at each end.
        if (stroke.cap() == Stroke.Cap.SQUARE) {
            // The extra angle is half the width divided by the mean centre-line radius. For
            // example, half 2 and radii 20 give 0.1 radians at each end, signed to follow the
            // sweep; the 0.001 floor avoids dividing by zero.
            final double extra = (half / Math.max(0.001, (r1x + r1y) / 2)) * Math.signum(sweep);
            start -= extra;
            // The extended sweep is clamped to one full turn either way.
            sweep = Math.max(-TURN, Math.min(TURN, sweep + (2 * extra)));
        }
        arcPoints(cx, cy, rx, ry, start, sweep);
        // The inner arc is walked backwards from the end angle, so outer plus inner forms one
        // closed ring-segment outline.
        arcPointsMore(cx, cy, rx - width, ry - width, start + sweep, -sweep);
        endPolygon(1);
        if (stroke.cap() == Stroke.Cap.ROUND) {
            circle(cx + r1x * (float) Math.cos(start), cy + r1y * (float) Math.sin(start), half);
            final double end = start + sweep;
            circle(cx + r1x * (float) Math.cos(end), cy + r1y * (float) Math.sin(end), half);
        }
        fillEdges(argb);
    }

    void fillShape(Shape shape, int argb) {
        flattener.walk(shape, true, null);
        fillEdges(argb);
    }

    void strokeShape(Shape shape, Stroke stroke, int argb) {
        flattener.walk(shape, false, stroke);
        fillEdges(argb);
    }

    void shadow(Rect rect, float radius, float blur, int argb) {
        final int alpha = argb >>> 24;
        // Roughly one ring per two pixels of blur, from 1 to MAX_SHADOW_LAYERS. For example, blur
        // 8 at step 1 gives 4 rings.
        final int rings = Math.max(1, Math.min(MAX_SHADOW_LAYERS, Math.round(blur / (2 * step))));
        // Rings from the outermost inwards, each more opaque than the last.
        for (int ring = 0; ring < rings; ring++) {
            final float outer = blur * (rings - ring) / (float) rings;
            final float inner = blur * (rings - ring - 1) / (float) rings;
            // Ring alpha grows linearly from the outside in. For alpha 255 and 3 rings, this gives
            // 43, 128 and 213.
            final int ringAlpha = Math.round(alpha * (ring + 0.5f) / rings);
            // Fully transparent rings are skipped, so they add no edges.
            if (ringAlpha == 0) {
                continue;
            }
            roundRect(rect.x() - outer, rect.y() - outer, rect.right() + outer, rect.bottom() + outer, radius + outer);
            endPolygon(1);
            roundRect(
                    rect.x() - inner, rect.y() - inner, rect.right() + inner, rect.bottom() + inner,
                    radius + inner);
            endPolygon(-1);
            // Only the alpha byte is replaced; the colour channels are kept from argb.
            fillEdges((ringAlpha << 24) | (argb & 0xffffff));
        }
        // The solid shape is painted last, over the innermost ring.
        fillRoundRect(rect, radius, argb);
    }

    void fillGradient(Rect rect, Gradient gradient) {
        final float width = rect.width();
        final float height = rect.height();
        // The negated tests also reject NaN sizes.
        if (!(width > 0) || !(height > 0)) {
            return;
        }
        // The gradient parameter at a point: its offset from the centre along the direction,
        // normalised by the extent of the rectangle along it.
        float dx = (float) Math.cos(gradient.angleRadians());
        float dy = (float) Math.sin(gradient.angleRadians());
        // Near-zero components are snapped to exactly zero, so axis-aligned angles take the
        // one-column or no-split paths.
        dx = Math.abs(dx) < 1e-6f ? 0 : dx;
        dy = Math.abs(dy) < 1e-6f ? 0 : dy;
        // This is the rectangle's extent along the direction, so the parameter runs from 0 to 1
        // across it. For example, angle 0 with width 100 gives length 100, and the parameter is
        // 0.5 + (x - cx) / 100.
        final float length = Math.abs(width * dx) + Math.abs(height * dy);
        final float cx = rect.x() + (width / 2);
        final float cy = rect.y() + (height / 2);
        // A purely vertical direction needs only one column. Otherwise the rectangle is cut into
        // about one column per pixel, capped at MAX_COLUMNS.
        final int columns = dx == 0 ? 1 : Math.max(1, Math.min(MAX_COLUMNS, (int) Math.ceil(width / step)));
        final float columnWidth = width / columns;
        final List<Gradient.Stop> stops = gradient.stops();
        for (int column = 0; column < columns; column++) {
            final float x0 = rect.x() + (column * columnWidth);
            // The last column ends exactly at the right edge, so float sums cannot leave a sliver.
            final float x1 = column == columns - 1 ? rect.right() : x0 + columnWidth;
            final float middle = 0.5f + (((x0 + x1) / 2) - cx) * dx / length;
            // With no vertical component, the colour is constant down the column and sampled at
            // its centre.
            if (dy == 0) {
                canvas.fill(Rect.ofEdges(x0, rect.y(), x1, rect.bottom()), gradient.colorAt(middle));
                continue;
            }
            final float top = middle + ((rect.y() - cy) * dy / length);
            final float bottom = middle + ((rect.bottom() - cy) * dy / length);
            // Paint the column in boxes split at the stops the column crosses, each filled with
            // a vertical gradient between its endpoint colours.
            float from = rect.y();
            float fromT = top;
            for (int i = 0; i < stops.size(); i++) {
                // When dy is negative the parameter falls down the column, so the stops are
                // visited in reverse to keep crossings in order from top to bottom.
                final float s = stops.get(dy > 0 ? i : stops.size() - 1 - i).offset();
                if (dy > 0 ? s > fromT && s < bottom : s < fromT && s > bottom) {
                    // Maps a stop offset back to a y position by linear interpolation between the
                    // column's top and bottom parameters.
                    final float to = rect.y() + ((s - top) / (bottom - top) * height);
                    gradientPiece(gradient, x0, x1, from, to, fromT, s);
                    from = to;
                    fromT = s;
                }
            }
            gradientPiece(gradient, x0, x1, from, rect.bottom(), fromT, bottom);
        }
    }

    /** One column piece: a linear blend over its stop-bounded box, or nothing where it is empty. */
    private void gradientPiece(Gradient gradient, float x0, float x1, float y0, float y1, float from, float to) {
        if (y1 > y0) {
            canvas.fillGradient(Rect.ofEdges(x0, y0, x1, y1), gradient.colorAt(from), gradient.colorAt(to));
        }
    }

    // ---- Shape construction ------------------------------------------------------------------

    /** Sets the polygon under construction to a rounded rectangle's boundary. */
    private void roundRect(float left, float top, float right, float bottom, float radius) {
        polygonCount = 0;
        // The radius is clamped to half the shorter side, so opposite corners never overlap.
        final float r = Math.min(radius, Math.min(right - left, bottom - top) / 2);
        if (!(r > 0)) {
            point(left, top);
            point(right, top);
            point(right, bottom);
            point(left, bottom);
            return;
        }
        final double quarter = Math.PI / 2;
        // Corners in clockwise order in y-down coordinates.
        arcPointsMore(left + r, top + r, r, r, Math.PI, quarter);
        arcPointsMore(right - r, top + r, r, r, -quarter, quarter);
        arcPointsMore(right - r, bottom - r, r, r, 0, quarter);
        arcPointsMore(left + r, bottom - r, r, r, quarter, quarter);
    }

    private void arcPoints(float cx, float cy, float rx, float ry, double start, double sweep) {
        polygonCount = 0;
        arcPointsMore(cx, cy, rx, ry, start, sweep);
    }

    /**
     * Appends an arc's points; {@code sweep} may run either way. A full turn repeats its first
     * point at the end.
     */
    private void arcPointsMore(float cx, float cy, float rx, float ry, double start, double sweep) {
        // At least one piece per eighth of a turn, more for long arcs.
        final double length = Math.abs(sweep) * Math.max(rx, ry);
        // The 1e-6 keeps an exact eighth-turn multiple from rounding up to an extra piece. A full
        // turn gets at least 8 pieces.
        final int pieces = Math.max((int) Math.ceil(Math.abs(sweep) / (Math.PI / 4) - 1e-6), segments((float) length));
        // The loop is inclusive, so pieces + 1 points are added. A repeated closing point forms a
        // zero-length edge, which edge() drops as horizontal.
        for (int i = 0; i <= pieces; i++) {
            final double t = start + (sweep * i / pieces);
            point(cx + (rx * (float) Math.cos(t)), cy + (ry * (float) Math.sin(t)));
        }
    }

    /** Adds a circle's boundary to the edge list. */
    private void circle(float cx, float cy, float radius) {
        if (radius > 0) {
            arcPoints(cx, cy, radius, radius, 0, TURN);
            endPolygon(1);
        }
    }

    private int segments(float length) {
        // About one chord per two pixels of length, from 1 to MAX_SEGMENTS. For example, length
        // 100 at step 1 gives 50.
        return Math.max(1, Math.min(MAX_SEGMENTS, (int) Math.ceil(length / (2 * step))));
    }

    private void point(float x, float y) {
        if (polygonCount * 2 + 2 > polygon.length) {
            polygon = Arrays.copyOf(polygon, polygon.length * 2);
        }
        polygon[polygonCount * 2] = x;
        polygon[polygonCount * 2 + 1] = y;
        polygonCount++;
    }

    private void pathPoint(float x, float y) {
        if (pathCount * 2 + 2 > path.length) {
            path = Arrays.copyOf(path, path.length * 2);
        }
        path[pathCount * 2] = x;
        path[pathCount * 2 + 1] = y;
        pathCount++;
    }

    /**
     * Closes the polygon under construction and appends its edges to the edge list, each with
     * the winding of its direction.
     *
     * @param side {@code 0} to keep the points' own orientation, otherwise the orientation the
     *             boundary is forced to: positive is clockwise in y-down coordinates. Polygons
     *             of opposite sign cancel where they overlap.
     */
    private void endPolygon(int side) {
        final int count = polygonCount;
        polygonCount = 0;
        // Fewer than three points enclose no area, so such a polygon adds nothing but is still
        // consumed.
        if (count < 3) {
            return;
        }
        final float[] p = polygon;
        boolean reverse = false;
        if (side != 0) {
            // The shoelace sum is positive for a clockwise outline in y-down coordinates, matching
            // the sign convention of side.
            double twiceArea = 0;
            for (int i = 0; i < count; i++) {
                final int j = (i + 1) % count;
                twiceArea += ((double) p[i * 2] * p[j * 2 + 1]) - ((double) p[j * 2] * p[i * 2 + 1]);
            }
            // A degenerate outline with zero area has no orientation to force, so it is dropped.
            if (twiceArea == 0) {
                return;
            }
            reverse = (twiceArea > 0) != (side > 0);
        }
        for (int i = 0; i < count; i++) {
            final int j = (i + 1) % count;
            if (reverse) {
                edge(p[j * 2], p[j * 2 + 1], p[i * 2], p[i * 2 + 1]);
            } else {
                edge(p[i * 2], p[i * 2 + 1], p[j * 2], p[j * 2 + 1]);
            }
        }
    }

    private void edge(float x0, float y0, float x1, float y1) {
        // The sum is non-finite whenever any coordinate is NaN or infinite.
        if (y0 == y1 || !Float.isFinite(x0 + y0 + x1 + y1)) {
            return; // horizontal edges never cross a scanline; non-finite ones cannot be sampled
        }
        // windings holds one entry per edge and edges holds four, so both arrays grow together
        // whenever windings fills.
        if (edgeCount == windings.length) {
            windings = Arrays.copyOf(windings, windings.length * 2);
            edges = Arrays.copyOf(edges, edges.length * 2);
        }
        final int i = edgeCount * 4;
        // Edges are stored top to bottom. The winding records the original direction: +1 for
        // downward and -1 for upward.
        if (y0 < y1) {
            edges[i] = x0;
            edges[i + 1] = y0;
            edges[i + 2] = x1;
            edges[i + 3] = y1;
            windings[edgeCount] = 1;
        } else {
            edges[i] = x1;
            edges[i + 1] = y1;
            edges[i + 2] = x0;
            edges[i + 3] = y0;
            windings[edgeCount] = -1;
        }
        edgeCount++;
        minY = Math.min(minY, Math.min(y0, y1));
        maxY = Math.max(maxY, Math.max(y0, y1));
    }

    // ---- Stroke geometry ---------------------------------------------------------------------

    /**
     * Strokes a flattened centre-line as one quad per segment, a join at each vertex between
     * two segments, and either a closing join or a cap at each open end.
     */
    private void strokePath(float[] points, int count, boolean closed, Stroke stroke) {
        final float half = stroke.width() / 2;
        // A closed path also strokes the segment from the last point back to the first.
        final int segments = closed ? count : count - 1;
        boolean any = false;
        float firstNx = 0;
        float firstNy = 0;
        float previousNx = 0;
        float previousNy = 0;
        float firstX = 0;
        float firstY = 0;
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < segments; i++) {
            final int j = (i + 1) % count;
            final float ax = points[i * 2];
            final float ay = points[i * 2 + 1];
            final float bx = points[j * 2];
            final float by = points[j * 2 + 1];
            final float length = (float) Math.hypot(bx - ax, by - ay);
            if (!(length > 0)) {
                continue; // coincident vertices carry no direction
            }
            // The left normal of the segment, scaled to half the stroke width.
            final float nx = -(by - ay) / length * half;
            final float ny = (bx - ax) / length * half;
            polygonCount = 0;
            point(ax + nx, ay + ny);
            point(bx + nx, by + ny);
            point(bx - nx, by - ny);
            point(ax - nx, ay - ny);
            // Every piece is forced to the same orientation, so overlapping quads, joins and caps
            // add together instead of cancelling under the nonzero rule.
            endPolygon(1);
            if (any) {
                join(ax, ay, previousNx, previousNy, nx, ny, stroke.join(), half);
            } else {
                any = true;
                firstNx = nx;
                firstNy = ny;
                firstX = ax;
                firstY = ay;
            }
            previousNx = nx;
            previousNy = ny;
            lastX = bx;
            lastY = by;
        }
        if (!any) {
            return;
        }
        if (closed) {
            join(firstX, firstY, previousNx, previousNy, firstNx, firstNy, stroke.join(), half);
        } else {
            switch (stroke.cap()) {
                case ROUND:
                    circle(firstX, firstY, half);
                    circle(lastX, lastY, half);
                    break;
                case SQUARE:
                    // Project by the half-width beyond each end.
                    squareCap(firstX, firstY, firstNx, firstNy, -firstNy, firstNx);
                    squareCap(lastX, lastY, previousNx, previousNy, previousNy, -previousNx);
                    break;
                default:
                    break;
            }
        }
    }

    private void squareCap(float x, float y, float nx, float ny, float ox, float oy) {
        polygonCount = 0;
        point(x + nx, y + ny);
        point(x + nx + ox, y + ny + oy);
        point(x - nx + ox, y - ny + oy);
        point(x - nx, y - ny);
        endPolygon(1);
    }

    /** The disc for a round join, one triangle per side for any other. */
    private void join(float x, float y, float n1x, float n1y, float n2x, float n2y, Stroke.Join join, float half) {
        if (join == Stroke.Join.ROUND) {
            circle(x, y, half);
            return;
        }
        // A triangle on each side covers the wedge between the two segments' offset corners, which
        // gives a bevel whether the turn is left or right.
        for (int side = -1; side <= 1; side += 2) {
            polygonCount = 0;
            point(x, y);
            point(x + (side * n1x), y + (side * n1y));
            point(x + (side * n2x), y + (side * n2y));
            endPolygon(1);
        }
    }

    // ---- Scanline rasterisation --------------------------------------------------------------

    /**
     * Fills the edge list with the nonzero winding rule, sampling each row at its middle, and
     * clears it. Rows are one pixel high, unless the shape would need more than
     * {@link #MAX_ROWS} rows, in which case its height is split into that many.
     *
     * <p>Consecutive rows with identical runs coalesce into one wider flush, so a solid interior
     * costs one fill rather than one per row.</p>
     */
    private void fillEdges(int argb) {
        if (edgeCount == 0) {
            return;
        }
        // The edge list and bounds are reset in finally, so a failing canvas cannot leak edges
        // into the next draw.
        try {
            final float s = step;
            // Rows are aligned to the pixel grid. For example, minY 0.3, maxY 10.2 and step 1 give
            // first 0 and 11 rows.
            final double first = Math.floor(minY / s);
            int rows = (int) Math.min(
                    (long) Integer.MAX_VALUE,
                    Math.ceil((maxY / s) - first));
            double origin = first * s;
            double rowHeight = s;
            if (rows > MAX_ROWS) {
                rows = MAX_ROWS;
                // Capped rows no longer align to pixels; they exactly span minY to maxY.
                origin = minY;
                rowHeight = ((double) maxY - minY) / MAX_ROWS;
            }
            pendingCount = 0;
            float pendingTop = (float) origin;
            for (int row = 0; row < rows; row++) {
                final float top = (float) (origin + row * rowHeight);
                scanRow((float) (origin + (row + 0.5) * rowHeight));
                // A changed run set closes off the pending band. The buffers are then swapped so
                // the new runs become pending without copying.
                if (!sameRuns()) {
                    flush(pendingTop, top, argb);
                    final float[] rotated = pending;
                    pending = runs;
                    runs = rotated;
                    pendingCount = runCount;
                    pendingTop = top;
                }
            }
            // Emits the last band, which reaches the bottom of the final row.
            flush(pendingTop, (float) (origin + rows * rowHeight), argb);
        } finally {
            edgeCount = 0;
            pendingCount = 0;
            minY = Float.POSITIVE_INFINITY;
            maxY = Float.NEGATIVE_INFINITY;
        }
    }

    /**
     * Collects the edges crossed by {@code y}, sorts the crossings, and records the spans of
     * nonzero winding as runs.
     */
    private void scanRow(float y) {
        int count = 0;
        final float[] e = edges;
        for (int i = 0, at = 0; i < edgeCount; i++, at += 4) {
            final float y0 = e[at + 1];
            final float y1 = e[at + 3];
            // Sampling at row centres inside a half-open span means an edge ending on a row
            // boundary is never counted twice.
            if (y < y0 || y >= y1) {
                continue; // half-open, so a shared vertex counts once
            }
            final float x = e[at] + ((y - y0) * (e[at + 2] - e[at]) / (y1 - y0));
            if (count == crossings.length) {
                crossings = Arrays.copyOf(crossings, count * 2);
                crossingWindings = Arrays.copyOf(crossingWindings, count * 2);
            }
            int slot = count;
            // Insertion sort keeps crossings ordered by x as they arrive. The row usually has few
            // crossings.
            while (slot > 0 && crossings[slot - 1] > x) {
                crossings[slot] = crossings[slot - 1];
                crossingWindings[slot] = crossingWindings[slot - 1];
                slot--;
            }
            crossings[slot] = x;
            crossingWindings[slot] = windings[i];
            count++;
        }
        runCount = 0;
        int winding = 0;
        float start = 0;
        for (int i = 0; i < count; i++) {
            final int before = winding;
            winding += crossingWindings[i];
            // A run opens when the winding leaves zero and closes when it returns, which is the
            // nonzero rule.
            if (before == 0 && winding != 0) {
                start = crossings[i];
            } else if (before != 0 && winding == 0) {
                run(snap(start), snap(crossings[i]));
            }
        }
    }

    /** Snaps an x position to the nearest pixel boundary. */
    private float snap(float x) {
        // Math.rint rounds exact halves to the even multiple of step.
        return (float) (Math.rint(x / step) * step);
    }

    private void run(float start, float end) {
        if (!(end > start)) {
            return;
        }
        // Runs arrive in increasing x order, so only the last run can touch the new one.
        if (runCount > 0 && start <= runs[runCount * 2 - 1]) {
            // Touching or overlapping runs merge into one.
            runs[runCount * 2 - 1] = Math.max(end, runs[runCount * 2 - 1]);
            return;
        }
        if (runCount * 2 + 2 > runs.length) {
            runs = Arrays.copyOf(runs, runs.length * 2);
        }
        runs[runCount * 2] = start;
        runs[runCount * 2 + 1] = end;
        runCount++;
    }

    private boolean sameRuns() {
        if (runCount != pendingCount) {
            return false;
        }
        for (int i = 0; i < runCount * 2; i++) {
            if (runs[i] != pending[i]) {
                return false;
            }
        }
        return true;
    }

    private void flush(float top, float bottom, int argb) {
        if (!(bottom > top)) {
            return;
        }
        for (int i = 0; i < pendingCount; i++) {
            final float start = pending[i * 2];
            canvas.fill(new Rect(start, top, pending[i * 2 + 1] - start, bottom - top), argb);
        }
    }

    /**
     * Flattens a {@code Shape}'s path into polygons for fills or centre-lines for strokes,
     * subdividing quadratics and cubics at the resolution {@link #segments} gives.
     */
    private final class Flattener implements Shape.Sink {

        private boolean fill;
        private Stroke stroke;
        private float lastX;
        private float lastY;

        void walk(Shape shape, boolean fill, Stroke stroke) {
            this.fill = fill;
            this.stroke = stroke;
            polygonCount = 0;
            pathCount = 0;
            try {
                shape.walk(this);
                finish(false);
            } finally {
                this.stroke = null;
            }
        }

        private void finish(boolean closed) {
            if (fill) {
                endPolygon(0);
            } else if (pathCount >= 2) {
                final int count = pathCount;
                pathCount = 0;
                strokePath(path, count, closed, stroke);
            }
            pathCount = 0;
        }

        private void add(float x, float y) {
            if (fill) {
                point(x, y);
            } else {
                pathPoint(x, y);
            }
            lastX = x;
            lastY = y;
        }

        @Override
        public void moveTo(float x, float y) {
            // A new subpath ends the previous one as open.
            finish(false);
            add(x, y);
        }

        @Override
        public void lineTo(float x, float y) {
            add(x, y);
        }

        @Override
        public void quadTo(float cx, float cy, float x, float y) {
            final float x0 = lastX;
            final float y0 = lastY;
            // The control polygon's length bounds the curve's length, so it sets the chord count.
            final int pieces = segments((float) (Math.hypot(cx - x0, cy - y0) + Math.hypot(x - cx, y - cy)));
            // The loop starts at 1 because the start point was already added by the previous
            // command.
            for (int i = 1; i <= pieces; i++) {
                final float t = i / (float) pieces;
                final float u = 1 - t;
                add(u * u * x0 + 2 * u * t * cx + t * t * x, u * u * y0 + 2 * u * t * cy + t * t * y);
            }
        }

        @Override
        public void cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
            final float x0 = lastX;
            final float y0 = lastY;
            final int pieces = segments((float) (Math.hypot(c1x - x0, c1y - y0)
                    + Math.hypot(c2x - c1x, c2y - c1y)
                    + Math.hypot(x - c2x, y - c2y)));
            for (int i = 1; i <= pieces; i++) {
                final float t = i / (float) pieces;
                final float u = 1 - t;
                final float a = u * u * u;
                final float b = 3 * u * u * t;
                final float c = 3 * u * t * t;
                final float d = t * t * t;
                add(
                        a * x0 + b * c1x + c * c2x + d * x,
                        a * y0 + b * c1y + c * c2y + d * y);
            }
        }

        @Override
        public void close() {
            finish(true);
        }
    }
}
