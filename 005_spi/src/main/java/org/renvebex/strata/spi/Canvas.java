package org.renvebex.strata.spi;

import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.extension.Gradient;
import org.renvebex.strata.api.extension.Shape;
import org.renvebex.strata.api.extension.Stroke;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.visual.PixelBuffer;
import org.renvebex.strata.api.visual.Sampling;
import org.renvebex.strata.api.visual.Visual;

/**
 * The platform's drawing surface.
 *
 * The shape drawing methods throw `UnsupportedOperationException` by default, so a backend overrides the ones it
 * can draw.
 */
public interface Canvas {

    /**
     * Fills an axis aligned rectangle with the given ARGB color.
     *
     * @param rect The rectangle to fill.
     * @param argb The color.
     */
    void fill(Rect rect, int argb);

    /**
     * Fills an axis aligned rectangle with a gradient between two colors.
     *
     * @param rect The rectangle to fill.
     * @param from The starting color.
     * @param to   The ending color.
     */
    void fillGradient(Rect rect, int from, int to);

    /**
     * Draws a resolved sprite scaled to fill `rect` and tinted where supported.
     *
     * @param sprite The sprite.
     * @param rect   The destination.
     * @param tint   The tint color.
     */
    void sprite(SpriteId sprite, Rect rect, int tint);

    /**
     * Draws a uv sub-rectangle of a resolved sprite, scaled to fill `rect`. The default draws the whole sprite
     * scaled so that the sub-rectangle fills `rect`, clipped to `rect`.
     *
     * @param sprite The sprite.
     * @param rect   The destination.
     * @param u0     The left texture coordinate.
     * @param v0     The top texture coordinate.
     * @param u1     The right texture coordinate.
     * @param v1     The bottom texture coordinate.
     * @param tint   The tint color.
     */
    default void spriteRegion(SpriteId sprite, Rect rect, float u0, float v0, float u1, float v1, int tint) {
        // Scale the whole sprite so that the requested sub region fills `rect`, and clip to it.
        float scaleX = rect.width() / (u1 - u0);
        // Worked example: a 40-wide rect with u0 = 0.25 and u1 = 0.75 gives scaleX = 40 / 0.5 =
        // 80, so the whole sprite is drawn 80 wide and its left edge starts at rect.x() - 20.
        // Equal u0 and u1, or equal v0 and v1, divide by zero and give an infinite or NaN scale.
        float scaleY = rect.height() / (v1 - v0);
        // The clip must be pushed before drawing, because the scaled sprite reaches past `rect` on
        // every side where the region is smaller than the whole sprite.
        this.pushClip(rect);
        try {
            // The destination's width and height are the scale factors themselves, since the uv
            // coordinates span the whole sprite as zero to one.
            this.sprite(sprite, new Rect(rect.x() - u0 * scaleX, rect.y() - v0 * scaleY,
                    scaleX, scaleY), tint);
        } finally {
            // Popping in `finally` keeps the clip stack balanced even when `sprite` throws.
            this.popClip();
        }
    }

    /**
     * Draws a nine slice of a resolved sprite: corners keep their size, edges stretch on one axis, and the middle
     * stretches on both.
     *
     * @param sprite The sprite.
     * @param rect   The destination.
     * @param slices The sprite's border insets.
     * @param tint   The tint color.
     */
    void nineSlice(SpriteId sprite, Rect rect, Insets slices, int tint);

    /**
     * Draws positioned text spans.
     *
     * @param spans The spans.
     * @param x     The horizontal position.
     * @param y     The vertical position.
     */
    void text(TextSpan spans, float x, float y);

    /**
     * Draws positioned text spans, mirrored for a right-to-left layout when requested. The default ignores the
     * direction and draws the spans as `text(spans, x, y)` does.
     *
     * @param spans         The spans.
     * @param x             The horizontal position.
     * @param y             The vertical position.
     * @param rightToLeft   Whether the run runs right to left.
     */
    default void text(final TextSpan spans, final float x, final float y, final boolean rightToLeft) {
        // The direction is dropped here, so a backend that mirrors right-to-left text must
        // override this overload.
        this.text(spans, x, y);
    }

    /**
     * Intersects subsequent drawing with a rectangle until `popClip`.
     *
     * @param rect The new clip.
     */
    void pushClip(Rect rect);

    /**
     * Intersects subsequent drawing with a ROUNDED rectangle until `popClip`. The default falls back to the axis
     * aligned clip.
     *
     * @param rect   The base rectangle.
     * @param radius The corner radius.
     */
    default void pushRoundClip(final Rect rect, final float radius) {
        // The radius is ignored, so corners clip square, and the matching `popClip` still pops
        // exactly one clip.
        this.pushClip(rect);
    }

    /**
     * Removes the clip pushed by the matching `pushClip`.
     */
    void popClip();

    /**
     * Offsets subsequent drawing by a translation until `popTransform`.
     *
     * @param dx The horizontal offset.
     * @param dy The vertical offset.
     */
    void pushTranslation(float dx, float dy);

    /**
     * Scales subsequent drawing until `popTransform`.
     *
     * @param factor The scale factor.
     */
    void pushScale(float factor);

    /**
     * Removes the transform pushed by the matching `pushTranslation` or `pushScale`.
     */
    void popTransform();

    /**
     * Multiplies subsequent drawing by an opacity, until `popOpacity`. The default ignores the opacity.
     *
     * @param opacity The opacity, zero to one.
     */
    default void pushOpacity(final float opacity) {
    }

    /**
     * Ends the opacity started by the matching `pushOpacity`.
     */
    default void popOpacity() {
    }

    /**
     * Draws a visual element.
     *
     * @param visual The visual.
     * @param rect   The bounds.
     * @param tint   The tint color.
     */
    void visual(Visual visual, Rect rect, int tint);

    /**
     * Starts a new draw layer.
     */
    void nextLayer();

    /**
     * Requests a cursor shape for the pointer over this canvas.
     *
     * @param cursor The cursor.
     */
    void requestCursor(CursorKind cursor);

    /**
     * Whether this canvas's pointer draws a given cursor shape. The default answers `true` for the eight known
     * shapes and `false` for anything else.
     *
     * @param cursor The shape to test.
     * @return Whether this pointer draws it.
     */
    default boolean showsCursor(final CursorKind cursor) {
        // An unknown or newly added cursor kind falls to `default` and answers `false`.
        return switch (cursor) {
            case ARROW, TEXT, HAND, CROSSHAIR, RESIZE_HORIZONTAL, RESIZE_VERTICAL, RESIZE_ALL, NOT_ALLOWED -> true;
            default -> false;
        };
    }

    /**
     * Changes whether subsequent drawing is smoothed, until `popSmoothing`. The default ignores the change.
     *
     * @param enabled Whether smoothing is on.
     */
    default void pushSmoothing(final boolean enabled) {
    }

    /**
     * Ends the smoothing change pushed with `pushSmoothing`.
     */
    default void popSmoothing() {
    }

    /**
     * Blurs the drawing already under a rounded rectangle, then fills it with `tint`. The default draws no blur and
     * only fills the rounded rectangle with `tint`.
     *
     * @param rect   The rectangle.
     * @param radius The corner radius.
     * @param blur   The blur radius.
     * @param tint   The fill's ARGB.
     */
    default void backdrop(final Rect rect, final float radius, final float blur, final int tint) {
        // This reaches `fillRoundRect`, whose default throws, so a backend that overrides neither
        // method throws here too.
        this.fillRoundRect(rect, radius, tint);
    }

    /**
     * Changes how subsequent drawn visuals are sampled, until `popSampling`. The default ignores the change.
     *
     * @param sampling The sampling for later visuals.
     */
    default void pushSampling(final Sampling sampling) {
    }

    /**
     * Ends the sampling change pushed with `pushSampling`.
     */
    default void popSampling() {
    }

    /**
     * Fills an axis aligned rectangle with a linear gradient at the gradient's angle. The default throws
     * `UnsupportedOperationException`.
     *
     * @param rect     The rectangle to fill.
     * @param gradient The gradient.
     */
    default void fillGradient(final Rect rect, final Gradient gradient) {
        // Unlike the two-color `fillGradient`, this overload has no required implementation and no
        // fallback.
        throw new UnsupportedOperationException("This canvas draws no gradients at an angle");
    }

    /**
     * Strokes a single line from `x1,y1` to `x2,y2`. The default throws `UnsupportedOperationException`.
     *
     * @param x1     Start horizontal coordinate.
     * @param y1     Start vertical coordinate.
     * @param x2     End horizontal coordinate.
     * @param y2     End vertical coordinate.
     * @param stroke The stroke appearance.
     * @param argb   The line color.
     */
    default void line(final float x1, final float y1, final float x2, final float y2,
                      final Stroke stroke, final int argb) {
        throw new UnsupportedOperationException("This canvas draws no lines");
    }

    /**
     * Strokes a connected polyline through `count` points packed as `x0,y0,x1,y1,...`. The default throws
     * `UnsupportedOperationException`.
     *
     * @param points The packed vertices.
     * @param count  The number of points to use.
     * @param stroke The stroke appearance.
     * @param argb   The line color.
     */
    default void polyline(final float[] points, final int count, final Stroke stroke, final int argb) {
        // Only the first `count` points are meant to be drawn, so the array holds at least `2 *
        // count` floats.
        throw new UnsupportedOperationException("This canvas draws no polylines");
    }

    /**
     * Fills a rounded rectangle. The default throws `UnsupportedOperationException`.
     *
     * @param rect   The rectangle to fill.
     * @param radius The corner radius.
     * @param argb   The color.
     */
    default void fillRoundRect(final Rect rect, final float radius, final int argb) {
        throw new UnsupportedOperationException("This canvas draws no rounded rectangles");
    }

    /**
     * Strokes the outline of a rounded rectangle. The default throws `UnsupportedOperationException`.
     *
     * @param rect   The rectangle.
     * @param radius The corner radius.
     * @param stroke The stroke appearance.
     * @param argb   The outline color.
     */
    default void strokeRect(final Rect rect, final float radius, final Stroke stroke, final int argb) {
        throw new UnsupportedOperationException("This canvas draws no outlines");
    }

    /**
     * Fills an ellipse inscribed in the given rectangle. The default throws `UnsupportedOperationException`.
     *
     * @param oval The bounding rectangle.
     * @param argb The color.
     */
    default void fillEllipse(final Rect oval, final int argb) {
        throw new UnsupportedOperationException("This canvas draws no ellipses");
    }

    /**
     * Strokes the outline of an ellipse inscribed in the given rectangle. The default throws
     * `UnsupportedOperationException`.
     *
     * @param oval   The bounding rectangle.
     * @param stroke The stroke appearance.
     * @param argb   The outline color.
     */
    default void strokeEllipse(final Rect oval, final Stroke stroke, final int argb) {
        throw new UnsupportedOperationException("This canvas draws no ellipses");
    }

    /**
     * Strokes the arc of the ellipse inscribed in `oval`, from `startRadians` sweeping `sweepRadians`. The default
     * throws `UnsupportedOperationException`.
     *
     * @param oval          The bounding rectangle of the ellipse.
     * @param startRadians  The arc's start angle in radians.
     * @param sweepRadians  The arc's sweep in radians.
     * @param stroke        The stroke appearance.
     * @param argb          The outline color.
     */
    default void strokeArc(final Rect oval, final float startRadians, final float sweepRadians,
                           final Stroke stroke, final int argb) {
        throw new UnsupportedOperationException("This canvas draws no arcs");
    }

    /**
     * Fills a shape. The default throws `UnsupportedOperationException`.
     *
     * @param shape The shape.
     * @param argb  The color.
     */
    default void fillShape(final Shape shape, final int argb) {
        throw new UnsupportedOperationException("This canvas draws no shapes");
    }

    /**
     * Strokes a shape's outline. The default throws `UnsupportedOperationException`.
     *
     * @param shape  The shape.
     * @param stroke The stroke appearance.
     * @param argb   The outline color.
     */
    default void strokeShape(final Shape shape, final Stroke stroke, final int argb) {
        throw new UnsupportedOperationException("This canvas draws no shapes");
    }

    /**
     * Draws a shadow for a rounded rectangle. The default throws `UnsupportedOperationException`.
     *
     * @param rect   The rectangle.
     * @param radius The corner radius.
     * @param blur   The blur radius.
     * @param argb   The shadow's ARGB.
     */
    default void shadow(final Rect rect, final float radius, final float blur, final int argb) {
        throw new UnsupportedOperationException("This canvas draws no shadows");
    }

    /**
     * Draws a pixel buffer scaled to fill `rect`, tinted where the backend tints. The default draws a placeholder
     * visual in place of the pixels.
     *
     * @param buffer The pixels.
     * @param rect   The destination.
     * @param tint   The tint color.
     */
    default void pixels(final PixelBuffer buffer, final Rect rect, final int tint) {
        // A backend without pixel support draws one shared stand-in rather than the buffer's contents.
        this.visual(PixelsPlaceholder.INSTANCE, rect, tint);
    }
}
