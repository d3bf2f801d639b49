/*
 * Routes Painter drawing to a Canvas backend, choosing for each shape call between the backend's
 * own shape drawing and a ShapeFallback, depending on the capability flags set by begin. One of
 * the begin overloads must run before any drawing, and each call to begin resets all flags and the
 * scale so the painter can be reused. Shape calls first drop input that would draw nothing: a
 * transparent colour, an empty rect or a non-positive stroke width. They also clamp corner radii.
 * When the backend does not slice sprites, nine-slice and tiled sprites are split here into
 * spriteRegion calls. Scoped state (clip, sampling, smoothing, translation, scale) is pushed
 * before the runnable and popped in a finally block.
 */
package org.renvebex.strata.core.paint;

import org.renvebex.strata.api.extension.Gradient;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.extension.Shape;
import org.renvebex.strata.api.extension.Stroke;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.VerticalAlignment;
import org.renvebex.strata.api.text.InlineSprite;
import org.renvebex.strata.api.text.InlineVisual;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.visual.PixelBuffer;
import org.renvebex.strata.api.visual.Sampling;
import org.renvebex.strata.api.visual.Visual;
import org.renvebex.strata.core.text.InlineMetrics;
import org.renvebex.strata.spi.Canvas;
import org.renvebex.strata.spi.Capabilities;

/**
 * Adapts a {@link Canvas} backend to the {@link Painter} drawing surface.
 */
public final class CanvasPainter implements Painter {

    /**
     * Per-axis and total copy limits for sprite tiling; past them tiled draws one stretched
     * sprite, and part stretches the piece instead of repeating it.
     */
    static final int MAX_COPIES = 1024;
    static final int MAX_TILES = 16384;

    /**
     * Opaque white tint used by text for inline visuals and sprites.
     */
    private static final int WHITE = 0xffffffff;

    /**
     * Null when built without TextMetrics; text then measures every span as zero by zero and skips
     * sprites that fit the line.
     */
    private final InlineMetrics metrics;
    /**
     * Draws shapes when the backend lacks drawsShapes; begin re-targets it to the new canvas, and
     * scaled keeps its pixel density in step with the current scale.
     */
    private final ShapeFallback fallback = new ShapeFallback();
    /**
     * Scratch edge coordinates for nineSlice, four per axis, overwritten on every call rather than
     * allocated.
     */
    private final float[] destX = new float[4];
    private final float[] destY = new float[4];
    private final float[] sourceX = new float[4];
    private final float[] sourceY = new float[4];
    /**
     * Stays null until begin runs, so any drawing call made before begin throws a
     * NullPointerException.
     */
    private Canvas canvas;
    private boolean slicesSprites;
    private boolean drawsShapes;
    /**
     * The private begin resets this flag and blursBackdrop to false; only the Capabilities
     * overload turns them on.
     */
    private boolean shapesRightToLeft;
    private boolean blursBackdrop;
    /**
     * Base density from begin; scale is the product of the factors of all enclosing scaled calls,
     * and pixelsPerUnit() multiplies the two.
     */
    private float pixelsPerUnit = 1.0f;
    private float scale = 1.0f;

    /**
     * Creates a painter with no inline measurement. Elements that size themselves against the line (a sprite shown inline)
     * draw nothing; use {@link #CanvasPainter(TextMetrics)} to measure them.
     */
    public CanvasPainter() {
        this.metrics = null;
    }

    /**
     * Creates a painter that reserves inline room through {@code metrics}.
     */
    public CanvasPainter(final TextMetrics metrics) {
        this.metrics = InlineMetrics.of(metrics);
    }

    /**
     * Starts forwarding draw calls to {@code canvas}.
     *
     * @return this painter
     */
    public CanvasPainter begin(final Canvas canvas) {
        // Declares a backend that neither slices sprites nor draws shapes, at one pixel per unit.
        return begin(canvas, false);
    }

    /**
     * Starts forwarding draw calls to {@code canvas}, declaring whether it slices sprite pieces.
     *
     * @return this painter
     */
    public CanvasPainter begin(final Canvas canvas, final boolean slicesSprites) {
        return begin(canvas, slicesSprites, false, 1.0f);
    }

    /**
     * Starts forwarding draw calls to {@code canvas}, taking its capabilities from {@code capabilities} and its scale
     * factor from {@code pixelsPerUnit}.
     *
     * @return this painter
     */
    public CanvasPainter begin(final Canvas canvas, final Capabilities capabilities, final float pixelsPerUnit) {
        // The private begin clears shapesRightToLeft and blursBackdrop, so they must be assigned
        // after it; swapping the order would always leave them false.
        begin(canvas, capabilities.slicesSprites(), capabilities.drawsShapes(), pixelsPerUnit);
        this.shapesRightToLeft = capabilities.shapesRightToLeft();
        this.blursBackdrop = capabilities.blursBackdrop();
        return this;
    }

    /**
     * Resets every per-frame field, including scale, so state from a previous frame or an
     * unfinished scaled call does not carry over.
     */
    private CanvasPainter begin(final Canvas canvas,
                               final boolean slicesSprites,
                               final boolean drawsShapes,
                               final float pixelsPerUnit) {
        this.canvas = canvas;
        this.slicesSprites = slicesSprites;
        this.drawsShapes = drawsShapes;
        this.shapesRightToLeft = false;
        this.blursBackdrop = false;
        this.pixelsPerUnit = pixelsPerUnit;
        this.scale = 1.0f;
        this.fallback.begin(canvas);
        this.fallback.pixelsPerUnit(pixelsPerUnit);
        return this;
    }

    public Canvas canvas() {
        return this.canvas;
    }

    @Override
    public void fill(final Rect rect, final int argb) {
        // Forwarded unchecked, unlike the shape methods, so transparent colours and empty rects
        // reach the backend.
        this.canvas.fill(rect, argb);
    }

    @Override
    public void fillGradient(final Rect rect, final int topArgb, final int bottomArgb) {
        this.canvas.fillGradient(rect, topArgb, bottomArgb);
    }

    public void fillGradient(final Rect rect, final Gradient gradient) {
        // Only the area is checked; a gradient has several colours, so no single alpha decides
        // visibility.
        if (!isArea(rect)) {
            return;
        }
        if (this.drawsShapes) {
            this.canvas.fillGradient(rect, gradient);
        } else {
            this.fallback.fillGradient(rect, gradient);
        }
    }

    public void line(final float x1, final float y1, final float x2, final float y2, final Stroke stroke, final int argb) {
        // The negated comparison also rejects a NaN width.
        if (!isVisible(argb) || !(stroke.width() > 0.0f)) {
            return;
        }
        if (this.drawsShapes) {
            this.canvas.line(x1, y1, x2, y2, stroke, argb);
        } else {
            this.fallback.line(x1, y1, x2, y2, stroke, argb);
        }
    }

    public void polyline(final float[] points, final int count, final Stroke stroke, final int argb) {
        // Checked before the early returns, so a short array throws even when nothing would be
        // drawn; 2L keeps a huge count such as 1,500,000,000 from overflowing int when doubled.
        if (count < 0 || points.length < 2L * count) {
            throw new IllegalArgumentException("A polyline of " + count + " points needs " + (2L * count)
                    + " coordinates, not " + points.length);
        }
        // Fewer than two points form no segment.
        if (count < 2 || !isVisible(argb) || !(stroke.width() > 0.0f)) {
            return;
        }
        if (this.drawsShapes) {
            this.canvas.polyline(points, count, stroke, argb);
        } else {
            this.fallback.polyline(points, count, stroke, argb);
        }
    }

    public void backdrop(final Rect rect, final float radius, final float blur, final int tint) {
        // Without backend blur or with a non-positive or NaN blur, the backdrop becomes a plain
        // rounded fill in the tint, which then gets fillRoundRect's visibility and area checks.
        if (!this.blursBackdrop || !(blur > 0.0f)) {
            fillRoundRect(rect, radius, tint);
            return;
        }
        if (!isArea(rect)) {
            return;
        }
        // The tint's alpha is not checked on this path, so a blur with a transparent tint is still
        // sent.
        this.canvas.backdrop(rect, radius(rect, radius), blur, tint);
    }

    public void fillRoundRect(final Rect rect, final float radius, final int argb) {
        if (!isVisible(argb) || !isArea(rect)) {
            return;
        }
        // The radius is clamped to half the shorter side: a 40 by 10 rect with radius 8 uses 5.
        final float r = radius(rect, radius);
        // A square corner takes the plain fill even on shape-drawing backends.
        if (r == 0.0f) {
            this.canvas.fill(rect, argb);
        } else if (this.drawsShapes) {
            this.canvas.fillRoundRect(rect, r, argb);
        } else {
            this.fallback.fillRoundRect(rect, r, argb);
        }
    }

    public void strokeRect(final Rect rect, final float radius, final Stroke stroke, final int argb) {
        if (!isVisible(argb) || !isArea(rect) || !(stroke.width() > 0.0f)) {
            return;
        }
        // Unlike fillRoundRect, a zero radius still goes through the stroke path.
        final float r = radius(rect, radius);
        if (this.drawsShapes) {
            this.canvas.strokeRect(rect, r, stroke, argb);
        } else {
            // The fallback receives only the stroke width, not the rest of the stroke.
            this.fallback.strokeRect(rect, r, stroke.width(), argb);
        }
    }

    public void fillEllipse(final Rect oval, final int argb) {
        if (!isVisible(argb) || !isArea(oval)) {
            return;
        }
        if (this.drawsShapes) {
            this.canvas.fillEllipse(oval, argb);
        } else {
            this.fallback.fillEllipse(oval, argb);
        }
    }

    public void strokeEllipse(final Rect oval, final Stroke stroke, final int argb) {
        if (!isVisible(argb) || !isArea(oval) || !(stroke.width() > 0.0f)) {
            return;
        }
        if (this.drawsShapes) {
            this.canvas.strokeEllipse(oval, stroke, argb);
        } else {
            this.fallback.strokeEllipse(oval, stroke.width(), argb);
        }
    }

    public void strokeArc(final Rect oval, final float startRadians, final float sweepRadians, final Stroke stroke, final int argb) {
        // A zero or NaN sweep or a non-finite start draws nothing; these checks come before the
        // full-circle test.
        if (!(Math.abs(sweepRadians) > 0.0f) || !Float.isFinite(startRadians)) {
            return;
        }
        // A sweep of a full turn or more in either direction, such as -7 radians, becomes a whole
        // ellipse, and strokeEllipse applies its own checks.
        if (Math.abs(sweepRadians) >= Math.PI * 2.0) {
            strokeEllipse(oval, stroke, argb);
            return;
        }
        if (!isVisible(argb) || !isArea(oval) || !(stroke.width() > 0.0f)) {
            return;
        }
        if (this.drawsShapes) {
            this.canvas.strokeArc(oval, startRadians, sweepRadians, stroke, argb);
        } else {
            this.fallback.strokeArc(oval, startRadians, sweepRadians, stroke, argb);
        }
    }

    public void fillShape(final Shape shape, final int argb) {
        if (!isVisible(argb) || shape.isEmpty()) {
            return;
        }
        if (this.drawsShapes) {
            this.canvas.fillShape(shape, argb);
        } else {
            this.fallback.fillShape(shape, argb);
        }
    }

    public void strokeShape(final Shape shape, final Stroke stroke, final int argb) {
        if (!isVisible(argb) || shape.isEmpty() || !(stroke.width() > 0.0f)) {
            return;
        }
        if (this.drawsShapes) {
            this.canvas.strokeShape(shape, stroke, argb);
        } else {
            this.fallback.strokeShape(shape, stroke, argb);
        }
    }

    public void shadow(final Rect rect, final float radius, final float blur, final int argb) {
        // A non-positive, NaN or infinite blur degrades to a sharp rounded fill.
        if (!(blur > 0.0f) || Float.isInfinite(blur)) {
            fillRoundRect(rect, radius, argb);
            return;
        }
        if (!isVisible(argb) || !isArea(rect)) {
            return;
        }
        final float r = radius(rect, radius);
        if (this.drawsShapes) {
            this.canvas.shadow(rect, r, blur, argb);
        } else {
            this.fallback.shadow(rect, r, blur, argb);
        }
    }

    @Override
    public void sampled(final Sampling sampling, final Runnable draw) {
        // The push happens before try, so a push that throws is not followed by a pop.
        this.canvas.pushSampling(sampling);
        try {
            draw.run();
        } finally {
            this.canvas.popSampling();
        }
    }

    public void smoothed(final boolean smooth, final Runnable draw) {
        // The fallback has no smoothing state, so without shape support the runnable runs with no
        // push.
        if (!this.drawsShapes) {
            draw.run();
            return;
        }
        this.canvas.pushSmoothing(smooth);
        try {
            draw.run();
        } finally {
            this.canvas.popSmoothing();
        }
    }

    @Override
    public void clippedRound(final Rect rect, final float radius, final Runnable draw) {
        // A round clip is used only when the backend draws shapes and the clamped radius is
        // positive; otherwise the clip stays rectangular. popClip pops either kind of clip.
        final float r = radius(rect, radius);
        if (!(this.drawsShapes && r > 0.0f)) {
            this.canvas.pushClip(rect);
        } else {
            this.canvas.pushRoundClip(rect, r);
        }
        try {
            draw.run();
        } finally {
            this.canvas.popClip();
        }
    }

    @Override
    public void pixels(final PixelBuffer buffer, final Rect rect, final int tint) {
        this.canvas.pixels(buffer, rect, tint);
    }

    public float pixelsPerUnit() {
        // Inside scaled calls this is the effective density: a base of 2 inside scaled(1.5) gives
        // 3.
        return this.pixelsPerUnit * this.scale;
    }

    private static boolean isVisible(final int argb) {
        // The alpha sits in the top byte; the unsigned shift avoids sign extension, so 0x80000000
        // gives 128 rather than a negative value.
        return (argb >>> 24) != 0;
    }

    private static boolean isArea(final Rect rect) {
        // NaN sizes fail both comparisons and count as empty.
        return rect.width() > 0.0f && rect.height() > 0.0f;
    }

    private static float radius(final Rect rect, final float radius) {
        // A non-positive or NaN radius becomes 0; otherwise the radius is capped at half the
        // shorter side.
        return radius > 0.0f ? Math.min(radius, Math.min(rect.width(), rect.height()) / 2.0f) : 0.0f;
    }

    @Override
    public void sprite(final SpriteId sprite, final Rect rect, final int tint) {
        this.canvas.sprite(sprite, rect, tint);
    }

    public void nineSlice(final SpriteId sprite, final Rect rect, final Insets border, final int tint) {
        this.canvas.nineSlice(sprite, rect, border, tint);
    }

    public void nineSlice(final SpriteId sprite,
                          final Rect rect,
                          final Size size,
                          final Insets border,
                          final boolean tiled,
                          final int tint) {
        // Size and borders are validated before the slicing branch, so bad input throws even when
        // the backend slices.
        checkSize(size);
        if (border.left() + border.right() > size.width() || border.top() + border.bottom() > size.height()) {
            throw new IllegalArgumentException("Borders " + border + " do not fit in " + size);
        }
        // A slicing backend does its own nine-slice; size and tiled are not passed on.
        if (this.slicesSprites) {
            this.canvas.nineSlice(sprite, rect, border, tint);
            return;
        }
        if (!(rect.width() > 0.0f && rect.height() > 0.0f)) {
            return;
        }
        final float leftRight = border.left() + border.right();
        final float topBottom = border.top() + border.bottom();
        // Borders that are wider than the rect shrink evenly. For borders 10 and 10 in a rect 15
        // wide, scaleX is 0.75, the inner edges fall at x+7.5 on both sides, and the zero-width
        // centre column is skipped by part.
        final float scaleX = leftRight > rect.width() ? rect.width() / leftRight : 1.0f;
        final float scaleY = topBottom > rect.height() ? rect.height() / topBottom : 1.0f;
        this.destX[0] = rect.x();
        this.destX[1] = rect.x() + border.left() * scaleX;
        this.destX[2] = rect.right() - border.right() * scaleX;
        this.destX[3] = rect.right();
        this.destY[0] = rect.y();
        this.destY[1] = rect.y() + border.top() * scaleY;
        this.destY[2] = rect.bottom() - border.bottom() * scaleY;
        this.destY[3] = rect.bottom();
        // Source edges are in sprite pixels; part divides them by the sprite size to get texture
        // coordinates.
        this.sourceX[0] = 0.0f;
        this.sourceX[1] = border.left();
        this.sourceX[2] = size.width() - border.right();
        this.sourceX[3] = size.width();
        this.sourceY[0] = 0.0f;
        this.sourceY[1] = border.top();
        this.sourceY[2] = size.height() - border.bottom();
        this.sourceY[3] = size.height();
        // Only the centre column and row may tile; corners always stretch into their cells.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                part(sprite, size, tint, this.sourceX[column], this.sourceY[row],
                        this.sourceX[column + 1] - this.sourceX[column], this.sourceY[row + 1] - this.sourceY[row],
                        Rect.ofEdges(this.destX[column], this.destY[row], this.destX[column + 1], this.destY[row + 1]),
                        tiled && column == 1, tiled && row == 1);
            }
        }
    }

    public void tiled(final SpriteId sprite, final Rect rect, final Size size, final int tint) {
        checkSize(size);
        if (this.slicesSprites) {
            this.canvas.sprite(sprite, rect, tint);
            return;
        }
        if (!(rect.width() > 0.0f && rect.height() > 0.0f)) {
            return;
        }
        // A 100-wide rect with 32-wide tiles gives 4 columns, the last one 4 wide.
        final int columns = copies(rect.width(), size.width());
        final int rows = copies(rect.height(), size.height());
        // Multiplying as long keeps the product from overflowing; past any limit the whole rect
        // gets one stretched sprite.
        if (columns > MAX_COPIES || rows > MAX_COPIES || (long) columns * rows > MAX_TILES) {
            this.canvas.sprite(sprite, rect, tint);
            return;
        }
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                final float x = rect.x() + column * size.width();
                final float y = rect.y() + row * size.height();
                // The last copy is cropped to the rect, and its texture range shrinks with it:
                // width 4 of 32 gives an end coordinate of 0.125.
                final float width = Math.min(size.width(), rect.right() - x);
                final float height = Math.min(size.height(), rect.bottom() - y);
                this.canvas.spriteRegion(sprite, new Rect(x, y, width, height),
                        0.0f, 0.0f, width / size.width(), height / size.height(), tint);
            }
        }
    }

    /**
     * One nine-slice piece sampled from a {@code sw} by {@code sh} region starting at {@code (sx, sy)}, filling {@code dest}.
     *
     * @param tileX whether the piece repeats horizontally rather than stretching to the width
     * @param tileY whether the piece repeats vertically rather than stretching to the height
     */
    private void part(final SpriteId sprite, final Size size, final int tint,
                      final float sx, final float sy, final float sw, final float sh,
                      final Rect dest, final boolean tileX, final boolean tileY) {
        // A zero-size source piece (a zero border) or an empty cell draws nothing.
        if (!(sw > 0.0f && sh > 0.0f && dest.width() > 0.0f && dest.height() > 0.0f)) {
            return;
        }
        int columns = tileX ? copies(dest.width(), sw) : 1;
        int rows = tileY ? copies(dest.height(), sh) : 1;
        // Too many tiles makes both axes stretch, not just the longer one.
        final boolean tooMany = (long) columns * rows > MAX_TILES;
        float stepX = columns <= MAX_COPIES && !tooMany && tileX ? sw : dest.width();
        float stepY = rows <= MAX_COPIES && !tooMany && tileY ? sh : dest.height();
        // A direction that stretches instead of tiling is drawn as a single copy.
        columns = stepX == dest.width() ? 1 : columns;
        rows = stepY == dest.height() ? 1 : rows;
        // These ratios convert a destination length back into source pixels when computing the end
        // texture coordinates.
        final float scaleX = stepX / sw;
        final float scaleY = stepY / sh;
        final float u0 = sx / size.width();
        final float v0 = sy / size.height();
        // A single copy is drawn without the loop, cropped to dest on a tiling axis just as the
        // last copy of the loop would be.
        if (columns == 1 && rows == 1) {
            // When stretching, the minimum is dest's width, and dividing by scaleX yields sw, so
            // the piece is sampled whole. When tiling with sw 8 into a width of 5, only 5 source
            // pixels are sampled.
            this.canvas.spriteRegion(sprite, dest, u0, v0,
                    (sx + Math.min(dest.width(), stepX) / scaleX) / size.width(),
                    (sy + Math.min(dest.height(), stepY) / scaleY) / size.height(), tint);
            return;
        }
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                final float x = dest.x() + column * stepX;
                final float y = dest.y() + row * stepY;
                final Rect copy = Rect.ofEdges(x, y,
                        Math.min(x + stepX, dest.right()), Math.min(y + stepY, dest.bottom()));
                // Each copy samples from the piece's start up to the source length its cropped
                // width covers.
                final float u1 = (sx + copy.width() / scaleX) / size.width();
                final float v1 = (sy + copy.height() / scaleY) / size.height();
                this.canvas.spriteRegion(sprite, copy, u0, v0, u1, v1, tint);
            }
        }
    }

    /** How many copies of {@code length} cover {@code span}, ignoring a tiny overshoot from rounding. */
    private static int copies(final float span, final float length) {
        // The small epsilon absorbs float error: 64.00001 over 32 gives about 2.0000003, and
        // subtracting 0.0001 before rounding up yields 2 instead of 3.
        final double count = Math.ceil(span / length - 1.0e-4);
        // An infinite count clamps to Integer.MAX_VALUE, above MAX_COPIES, so callers stretch. NaN
        // casts to 0 and is raised to 1.
        return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(1, (int) count);
    }

    private static void checkSize(final Size size) {
        // The negated test also rejects NaN sizes.
        if (!(size.width() > 0.0f && size.height() > 0.0f)) {
            throw new IllegalArgumentException("Sprite size must be positive: " + size);
        }
    }

    public void rightToLeftText(final TextSpan logical, final TextSpan reversed, final float x, final float y) {
        // A backend that shapes right-to-left text gets the logical order plus the flag; otherwise
        // the pre-reversed span is drawn as ordinary left-to-right text.
        if (this.shapesRightToLeft) {
            this.canvas.text(logical, x, y, true);
        } else {
            this.canvas.text(reversed, x, y);
        }
    }

    public void text(final TextSpan span, final Rect rect, final HorizontalAlignment horizontal, final VerticalAlignment vertical) {
        // With no metric source the text measures as zero by zero.
        final float width = this.metrics == null ? 0.0f : this.metrics.width(span);
        final float height = this.metrics == null ? 0.0f : this.metrics.height(span);
        // STRETCH places text like LEFT; text wider than the rect with RIGHT alignment starts left
        // of rect.x.
        final float x = switch (horizontal) {
            case LEFT, STRETCH -> rect.x();
            case CENTER -> centered(rect.x(), rect.width(), width);
            case RIGHT -> rect.right() - width;
        };
        final float y = switch (vertical) {
            // Stretch and baseline alignment fall back to the top edge.
            case TOP, STRETCH, BASELINE -> rect.y();
            case MIDDLE -> centered(rect.y(), rect.height(), height);
            case BOTTOM -> rect.bottom() - height;
        };
        text(span, x, y);
    }

    /** The origin that centres a content span of {@code size} inside the {@code space} starting at {@code start}. */
    private static float centered(final float start, final float space, final float size) {
        // Whole sizes keep the origin on a whole pixel offset.
        if (space == Math.rint(space) && size == Math.rint(size)) {
            // For a space of 15 and a size of 4, this gives 7 - 2 = 5, where the general formula
            // would give 5.5.
            return start + (float) (Math.floor(space / 2.0) - Math.floor(size / 2.0));
        }
        return start + (space - size) * 0.5f;
    }

    @Override
    public void text(final TextSpan span, final float x, final float y) {
        // A null element is plain text; otherwise the inline element is drawn in place of glyphs.
        switch (span.element()) {
            case null -> canvas.text(span, x, y);
            case InlineVisual visual -> {
                final Size size = visual.visual().size();
                // An inline visual is drawn at its own size, regardless of the line.
                canvas.visual(visual.visual(), new Rect(x, y, size.width(), size.height()), WHITE);
            }
            case InlineSprite sprite -> {
                // Sprites that do not fit the line use their own size. Line-fitting sprites become
                // a square as tall as the style's line height, and without metrics they are not
                // drawn.
                if (!sprite.fitsLine()) {
                    canvas.sprite(sprite.sprite(), new Rect(x, y, sprite.width(), sprite.height()), WHITE);
                } else if (metrics != null) {
                    final float side = metrics.lineHeight(span.style());
                    canvas.sprite(sprite.sprite(), new Rect(x, y, side, side), WHITE);
                }
            }
        }
    }

    @Override
    public void clipped(final Rect rect, final Runnable draw) {
        // Always rectangular; clippedRound is the rounded variant.
        this.canvas.pushClip(rect);
        try {
            draw.run();
        } finally {
            this.canvas.popClip();
        }
    }

    public void translated(final float dx, final float dy, final Runnable draw) {
        // popTransform pops this translation, as it does the scale pushed by scaled.
        this.canvas.pushTranslation(dx, dy);
        try {
            draw.run();
        } finally {
            this.canvas.popTransform();
        }
    }

    @Override
    public void scaled(final float scale, final Runnable draw) {
        // A factor of 1 skips the push and leaves the scale state untouched.
        if (scale == 1.0f) {
            draw.run();
            return;
        }
        // The outer factor is saved for restoring: inside scaled(2), a nested scaled(3) gives 6,
        // and 2 comes back after it returns.
        final float previous = this.scale;
        this.canvas.pushScale(scale);
        this.scale = previous * scale;
        // The fallback rasterizes at the scaled density. It is reset in finally before the
        // transform is popped, so an exception in draw leaves it matching the outer scale.
        this.fallback.pixelsPerUnit(this.pixelsPerUnit * this.scale);
        try {
            draw.run();
        } finally {
            this.scale = previous;
            this.fallback.pixelsPerUnit(this.pixelsPerUnit * previous);
            this.canvas.popTransform();
        }
    }

    @Override
    public void visual(final Visual visual, final Rect rect, final int tint) {
        // Forwarded as is, with no visibility or area check.
        this.canvas.visual(visual, rect, tint);
    }
}
