package org.renvebex.strata.api.extension;

import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.VerticalAlignment;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.visual.PixelBuffer;
import org.renvebex.strata.api.visual.Sampling;
import org.renvebex.strata.api.visual.Visual;

/**
 * Drawing primitives, implemented by each backend over its surface. Colors are ARGB ints and
 * coordinates are in theme-relative units.
 */
public interface Painter {

    /**
     * Fill a rect with a flat color (ARGB).
     *
     * @param rect the bounding box to fill
     * @param argb color
     */
    void fill(Rect rect, int argb);

    /**
     * Fill a rect with a two-stop linear gradient from {@code topArgb} to {@code bottomArgb}.
     *
     * @param rect the bounding box to fill
     * @param topArgb color1
     * @param bottomArgb color2
     */
    void fillGradient(Rect rect, int topArgb, int bottomArgb);

    /**
     * Fill a rect with a multi-stop linear {@link Gradient}. The gradient line runs at
     * {@link Gradient#angleRadians()} through the bounds.
     *
     * @param rect     the bounding box to fill
     * @param gradient direction and stops
     */
    void fillGradient(Rect rect, Gradient gradient);

    /**
     * Draw a straight line segment between ({@code x1},{@code y1}) and ({@code x2},{@code y2}) in theme-relative units.
     *
     * @param x1 starting x-coordinate
     * @param y1 starting y-coordinate
     * @param x2 ending x-coordinate
     * @param y2 ending y-coordinate
     * @param stroke stroke style applied to the line
     * @param argb color
     */
    void line(float x1, float y1, float x2, float y2, Stroke stroke, int argb);

    /**
     * Draw a connected sequence of line segments through the points in {@code coords} (x0,y0, x1,y1, …), in
     * theme-relative units, in a single call.
     *
     * @param coords x/y coordinate values to draw
     * @param count number of coordinates to draw
     * @param stroke stroke style applied to the line
     * @param argb color
     */
    void polyline(float[] coords, int count, Stroke stroke, int argb);

    /**
     * Fill a rounded rectangle.
     *
     * @param rect the bounding box to fill
     * @param radius corner radius
     * @param argb color
     */
    void fillRoundRect(Rect rect, float radius, int argb);

    /**
     * Stroke a rounded rectangle outline.
     *
     * @param rect bounding box of the stroked rect
     * @param radius corner radius
     * @param stroke stroke style applied to the outline
     * @param argb color
     */
    void strokeRect(Rect rect, float radius, Stroke stroke, int argb);

    /**
     * Fill the largest ellipse inscribed in {@code rect}.
     *
     * @param rect bounding box of the ellipse
     * @param argb color
     */
    void fillEllipse(Rect rect, int argb);

    /**
     * Stroke an ellipse inscribed in {@code rect}.
     *
     * @param rect bounding box of the ellipse
     * @param stroke stroke style applied to the ellipse
     * @param argb color
     */
    void strokeEllipse(Rect rect, Stroke stroke, int argb);

    /**
     * Stroke an elliptical arc along the oval inscribed in {@code rect}, starting at {@code startRadians} and sweeping
     * {@code sweepRadians}.
     *
     * @param rect bounding box of the arc's oval
     * @param startRadians start angle
     * @param sweepRadians sweep angle in radians
     * @param stroke stroke style applied to the arc
     * @param argb color
     */
    void strokeArc(Rect rect, float startRadians, float sweepRadians, Stroke stroke, int argb);

    /**
     * Fill a vector {@link Shape} with a flat color.
     *
     * @param shape the closed outline to fill
     * @param argb color
     */
    void fillShape(Shape shape, int argb);

    /**
     * Stroke a vector {@link Shape}'s outline; {@code stroke} carries the width, cap and join.
     *
     * @param shape the outline to stroke
     * @param stroke stroke style applied to the outline
     * @param argb color
     */
    void strokeShape(Shape shape, Stroke stroke, int argb);

    /**
     * Draw a drop shadow behind {@code rect}: a soft, blurred shape shifted down by {@code offset} units and
     * blurred by {@code blur}, tinted {@code argb}.
     *
     * @param rect the panel the shadow falls behind
     * @param blur the blur radius in theme units
     * @param offset how far the shadow is pushed below {@code rect}, in theme units
     * @param argb shadow color including its alpha
     */
    void shadow(Rect rect, float blur, float offset, int argb);

    /**
     * Draw a frosted backdrop over {@code rect}: a blur of what lies beneath the rect, tinted {@code argb}.
     *
     * @param rect     the backdrop's footprint
     * @param radius   corner radius
     * @param blur     radius in theme units
     * @param argb     tint laid over the blurred backdrop
     */
    void backdrop(Rect rect, float radius, float blur, int argb);

    /**
     * Runs {@code draw} with edge antialiasing set to {@code antialiased}.
     */
    void smoothed(boolean antialiased, Runnable draw);

    /**
     * Runs {@code draw} at the given image {@link Sampling}.
     */
    void sampled(Sampling sampling, Runnable draw);

    /**
     * Runs {@code draw} inside a rounded clip: everything it paints is cut to the rounded rect
     * {@code rect} with corner {@code radius}.
     */
    void clippedRound(Rect rect, float radius, Runnable draw);

    /**
     * Paint a {@link PixelBuffer} scaled into {@code rect}, tinted by {@code argb}.
     *
     * @param buffer the texture to paint
     * @param rect   the layout rect it scales into
     * @param argb   color multiplied over the buffer's own
     */
    void pixels(final PixelBuffer buffer, final Rect rect, final int argb);

    /**
     * Returns the number of screen pixels drawn per unit of theme-relative content size.
     *
     * @return pixels for 1 unit
     */
    float pixelsPerUnit();

    /**
     * Blit a named sprite into a rect and tint it with the given color.
     *
     * @param spriteId sprite ref to retrieve
     * @param rect the bounding box to draw into
     * @param argb color
     */
    void sprite(SpriteId spriteId, Rect rect, int argb);

    /**
     * Draws a named {@link SpriteId nine-slice sprite} into a scalable rect, stretching the non-cut region and keeping the corners at
     * their natural scale.
     *
     * @param spriteId sprite ref to retrieve
     * @param rect destination rect
     * @param nineSliceInsets the margins delimiting the region that may stretch.
     * @param argb color
     */
    void nineSlice(SpriteId spriteId, Rect rect, Insets nineSliceInsets, int argb);

    /**
     * Draws a named {@link SpriteId nine-slice sprite} into a scalable rect, stretching the non-cut region.
     *
     * @param spriteId sprite ref to retrieve
     * @param rect destination rect
     * @param naturalMeasure sprite's intrinsic pixel size
     * @param nineSliceInsets the margins delimiting the region that may stretch.
     * @param fillCenter {@code true} to draw the center as well
     * @param argb color
     */
    void nineSlice(SpriteId spriteId,
                   Rect rect,
                   Size naturalMeasure,
                   Insets nineSliceInsets,
                   boolean fillCenter,
                   int argb);

    /**
     * Draws a named {@link SpriteId sprite} repeatedly at the sprite's natural pixel size to cover a rect.
     *
     * @param spriteId sprite ref to retrieve
     * @param rect destination rect
     * @param naturalMeasure sprite's intrinsic pixel size
     * @param argb color
     */
    void tiled(SpriteId spriteId, Rect rect, Size naturalMeasure, int argb);

    /**
     * Draw a styled {@link TextSpan} with its top-left at ({@code x},{@code y}).
     *
     * @param span span of text that will be drawn
     * @param x horizontal position to draw text
     * @param y vertical position to draw text
     */
    void text(TextSpan span, float x, float y);

    /**
     * Draw a styled {@link TextSpan} inside a bounding rect, honoring the requested horizontal/vertical alignment.
     *
     * @param text span of text to draw
     * @param rect the bounding box to draw into
     * @param horizontalAlign horizontal alignment for the text
     * @param verticalAlign vertical alignment for the text
     */
    void text(TextSpan text, Rect rect, HorizontalAlignment horizontalAlign, VerticalAlignment verticalAlign);

    /**
     * Runs {@code draw} with drawing clipped to {@code rect}.
     *
     * @param rect bounding box to clip to
     * @param draw action to perform
     */
    void clipped(Rect rect, Runnable draw);

    /**
     * Runs {@code draw} with drawing offset by ({@code x},{@code y}) units.
     *
     * @param x horizontal offset
     * @param y vertical offset
     * @param draw action to perform
     */
    void translated(float x, float y, Runnable draw);

    /**
     * Runs {@code draw} with drawing scaled by {@code scale}.
     *
     * @param scale scaling factor
     * @param draw action to perform
     */
    void scaled(float scale, Runnable draw);

    /**
     * Draw a {@link Visual} into {@code rect}, tinting it with {@code argb}.
     */
    void visual(Visual visual, Rect rect, int argb);
}
