/*
 * Shows one image source, either a visual, a sprite, a pixel buffer or the icon an appearance
 * gives for a value, and fits it into the bounds it is given. Each setter clears the other
 * sources, and it feeds the source's natural size to sourceSize, which re-runs layout only when
 * that size changes. For sprites, measure looks the size up from the host root once the image is
 * attached. During painting, the scaling mode picks a scale and the result is centered and clipped
 * if it overflows. draw then wraps the output in a sampled request except for visuals. The painter
 * callbacks are runnables built once; they read their painter and rectangle from fields that are
 * set just around each call and cleared in a finally block.
 */
package org.renvebex.strata.core.control.display;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.display.Image;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.visual.PixelBuffer;
import org.renvebex.strata.api.visual.Sampling;
import org.renvebex.strata.api.visual.Visual;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

/**
 * The default {@link Image}: draws a {@link #visual() visual}, a {@link #sprite() sprite}, a {@link #pixels() pixel buffer},
 * or the {@link #value() value}'s appearance icon, tinted, either {@linkplain Image.Scaling stretched} over its bounds or
 * scaled and centered within them, clipped to the bounds when it overflows.
 *
 * <p>Sprites and pixel buffers draw under the requested {@linkplain #sampling() sampling}; visuals draw as they are. A
 * sprite's size is looked up once the image is attached; until then the default size is used.
 */
public final class ImageImpl extends BuiltInComponent<Image> implements Image {

    private static final float DEFAULT_SIZE = 16.0f;

    /**
     * At most one of these three sources is non-null, because each constructor and setter sets one
     * and clears the other two. setValue sets visual to the value's icon, which may be null.
     */
    private SpriteId sprite;
    private Visual visual;
    private PixelBuffer pixels;
    private int tint = 0xFFFFFFFF;
    /**
     * The natural size that measure reports. It stays at DEFAULT_SIZE until a source or
     * setImageSize supplies another.
     */
    private float imageWidth = ImageImpl.DEFAULT_SIZE;
    private float imageHeight = ImageImpl.DEFAULT_SIZE;

    /**
     * Whether the natural size follows the source. Cleared by {@link #setImageSize(float, float)}; set again by
     * {@link #setVisual(Visual)} or a value with an icon.
     */
    private boolean sizeFromSource = true;

    private Image.Scaling scaling = Image.Scaling.STRETCH;

    /**
     * NEAREST is the default, and draw sends no sampled request for it.
     */
    private Sampling sampling = Sampling.NEAREST;

    /**
     * Arguments for drawLinear, held only while painter.sampled runs. The runnable is created
     * once, so it cannot take them as parameters.
     */
    private Painter linearPainter;
    private Rect linearRect;
    private final Runnable drawLinear = () -> this.drawSource(this.linearPainter, this.linearRect);
    /**
     * Arguments for drawClipped, held only while painter.clipped runs; drawClipped goes back
     * through draw so sampling still applies inside the clip.
     */
    private Painter clipPainter;
    private Rect clipPlaced;
    private final Runnable drawClipped = () -> this.draw(this.clipPainter, this.clipPlaced);
    private final RectCache fitRect = new RectCache();

    private Object value;
    /**
     * The tooltip last installed from the value's appearance. It is compared by identity to tell
     * it apart from a tooltip set by other means.
     */
    private Tooltip valueTooltip;

    public ImageImpl(final ComponentFactoryImpl ui) {
        super(ui);
    }

    public ImageImpl(final ComponentFactoryImpl ui, final SpriteId sprite) {
        super(ui);
        this.sprite = Objects.requireNonNull(sprite, "sprite");
    }

    public ImageImpl(final ComponentFactoryImpl ui, final Visual visual) {
        super(ui);
        this.visual = Objects.requireNonNull(visual, "visual");
        // sizeFromSource stays true, so a later source still drives the natural size.
        this.imageWidth = visual.size().width();
        this.imageHeight = visual.size().height();
    }

    public Optional<SpriteId> sprite() {
        return Optional.ofNullable(this.sprite);
    }

    public Image setSprite(final SpriteId sprite) {
        this.sprite = Objects.requireNonNull(sprite, "sprite");
        this.visual = null;
        this.pixels = null;
        // The value is cleared before showValueTooltip runs, so a tooltip the value installed is
        // removed, while a tooltip set by other means is kept.
        this.value = null;
        this.showValueTooltip();
        // A sprite's real size is only known once measure can ask the host root, so the default
        // size holds until then.
        if (this.sizeFromSource) {
            this.sourceSize(ImageImpl.DEFAULT_SIZE, ImageImpl.DEFAULT_SIZE);
        }
        return this;
    }

    public Optional<Visual> visual() {
        return Optional.ofNullable(this.visual);
    }

    public Image setVisual(final Visual visual) {
        this.visual = Objects.requireNonNull(visual, "visual");
        this.sprite = null;
        this.pixels = null;
        this.value = null;
        this.showValueTooltip();
        // A visual always resets sizeFromSource, which overrides an earlier setImageSize.
        this.sizeFromSource = true;
        this.sourceSize(visual.size().width(), visual.size().height());
        return this;
    }

    public Optional<PixelBuffer> pixels() {
        return Optional.ofNullable(this.pixels);
    }

    public Image setPixels(final PixelBuffer pixels) {
        this.pixels = pixels;
        this.sprite = null;
        this.visual = null;
        this.value = null;
        this.showValueTooltip();
        // Null pixels keep the previous natural size; with nothing to draw, drawSource paints
        // nothing.
        if (pixels != null && this.sizeFromSource) {
            this.sourceSize(pixels.width(), pixels.height());
        }
        return this;
    }

    public Optional<Object> value() {
        return Optional.ofNullable(this.value);
    }

    public Image setValue(final Object value) {
        // If the value has no icon, visual becomes null and nothing is drawn, but the natural size
        // is left as it was.
        final Visual icon = value == null ? null : Strata.appearances().iconOf(value).orElse(null);
        this.sprite = null;
        this.pixels = null;
        this.visual = icon;
        if (icon != null) {
            this.sizeFromSource = true;
            this.sourceSize(icon.size().width(), icon.size().height());
        }
        // The value is assigned after the sources and before showValueTooltip, which reads it.
        this.value = value;
        this.showValueTooltip();
        return this;
    }

    private void showValueTooltip() {
        final var next = this.value == null ? null : Strata.appearances().tooltipOf(this.value).orElse(null);
        // The tooltip is replaced when the value supplies one. When it supplies none, the tooltip
        // is cleared only if the current tooltip is still the one this value installed. For
        // example, if a caller set its own tooltip afterwards and the new value has none, the
        // caller's tooltip stays.
        if (next != null || this.tooltip().orElse(null) == this.valueTooltip) {
            if (next == null) {
                this.clearTooltip();
            } else {
                this.setTooltip(next);
            }
        }
        this.valueTooltip = next;
    }

    @Override
    protected void onPointerEnter(final PointerEvent event) {
        // The appearance is asked again on hover, so a tooltip that appears after the value was
        // set still gets shown; this happens only while no other tooltip has replaced the value's.
        if (this.value != null && this.tooltip().orElse(null) == this.valueTooltip) {
            this.showValueTooltip();
        }
    }

    public int tint() {
        return this.tint;
    }

    public Image setTint(final int tint) {
        this.tint = tint;
        return this;
    }

    public float imageWidth() {
        return this.imageWidth;
    }

    public float imageHeight() {
        return this.imageHeight;
    }

    public Image setImageSize(final float width, final float height) {
        // The negated comparisons reject NaN as well as negative sizes, since NaN >= 0 is false.
        if (!(width >= 0.0f) || !(height >= 0.0f) || Float.isInfinite(width) || Float.isInfinite(height)) {
            throw new IllegalArgumentException("Image size must be finite and not negative: " + width + " x " + height);
        }

        this.sizeFromSource = false;
        this.sourceSize(width, height);
        return this;
    }

    private void sourceSize(final float width, final float height) {
        // Setting the same size again causes no layout pass.
        if (width != this.imageWidth || height != this.imageHeight) {
            this.imageWidth = width;
            this.imageHeight = height;
            this.invalidateLayout();
        }
    }

    public Image.Scaling scaling() {
        return this.scaling;
    }

    public Image setScaling(final Image.Scaling scaling) {
        this.scaling = Objects.requireNonNull(scaling, "scaling");
        return this;
    }

    public Sampling sampling() {
        return this.sampling;
    }

    public Image setSampling(final Sampling sampling) {
        this.sampling = Objects.requireNonNull(sampling, "sampling");
        // A change of sampling alters only how pixels are drawn, so a repaint is enough and the
        // layout stays valid.
        this.repaint();
        return this;
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        // The size is written directly, without invalidateLayout, because this already runs during
        // layout. A sprite the host root cannot size gets 16 by 16.
        if (this.sprite != null && this.sizeFromSource && this.isAttached()) {
            final var size = this.hostRoot().spriteSize(this.sprite).orElse(null);
            this.imageWidth = size != null ? size.width() : ImageImpl.DEFAULT_SIZE;
            this.imageHeight = size != null ? size.height() : ImageImpl.DEFAULT_SIZE;
        }
        return new Size(this.imageWidth, this.imageHeight);
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        // STRETCH fills the whole bounds and ignores the aspect ratio.
        if (this.scaling == Image.Scaling.STRETCH) {
            this.draw(painter, bounds);
            return;
        }

        // This guard keeps the scale divisions below from dividing by zero.
        if (this.imageWidth <= 0 || this.imageHeight <= 0) {
            return;
        }

        final float scale;

        // Example with bounds of 100 by 50 and an image of 20 by 20. COVER takes max(5, 2.5) = 5,
        // giving a 100 by 100 image placed at y offset -25 that overflows and is clipped. NONE
        // keeps 20 by 20 and centers it. Any other mode takes min(5, 2.5) = 2.5, giving 50 by 50
        // at x offset +25.
        switch (this.scaling) {
            case COVER:
                scale = Math.max(bounds.width() / this.imageWidth, bounds.height() / this.imageHeight);
                break;
            case NONE:
                scale = 1.0f;
                break;
            default:
                scale = Math.min(bounds.width() / this.imageWidth, bounds.height() / this.imageHeight);
                break;
        }

        final float placedWidth = this.imageWidth * scale;
        final float placedHeight = this.imageHeight * scale;
        final var placed = this.fitRect.at(
                bounds.x() + (bounds.width() - placedWidth) * 0.5f,
                bounds.y() + (bounds.height() - placedHeight) * 0.5f,
                placedWidth,
                placedHeight);

        // Written as a negation so that NaN dimensions also take the clipped path.
        if (!(placedWidth <= bounds.width() && placedHeight <= bounds.height())) {
            this.clipPainter = painter;
            this.clipPlaced = placed;
            try {
                painter.clipped(bounds, this.drawClipped);
            } finally {
                this.clipPainter = null;
                this.clipPlaced = null;
            }
            return;
        }

        this.draw(painter, placed);
    }

    /** Draws the source at the rectangle, under the requested sampling when it is not the default ({@link #drawSource} otherwise). */
    private void draw(final Painter painter, final Rect rect) {
        // Visuals draw as they are; the default sampling needs no request.
        if (this.sampling != Sampling.NEAREST && this.visual == null) {
            this.linearPainter = painter;
            this.linearRect = rect;
            try {
                painter.sampled(this.sampling, this.drawLinear);
            } finally {
                this.linearPainter = null;
                this.linearRect = null;
            }
            return;
        }

        this.drawSource(painter, rect);
    }

    /** Draws the source as it is — a visual, a sprite, or pixels, in priority order (nothing absent all three). */
    private void drawSource(final Painter painter, final Rect rect) {
        // The visual is checked first, then the sprite, then the pixels. Since at most one is set,
        // the order only decides which branch runs.
        if (this.visual != null) {
            painter.visual(this.visual, rect, this.tint);
        } else if (this.sprite != null) {
            painter.sprite(this.sprite, rect, this.tint);
        } else if (this.pixels != null) {
            painter.pixels(this.pixels, rect, this.tint);
        }
    }

    @Override
    protected Object snapshotState() {
        return new State(this.sprite, this.visual, this.tint, this.imageWidth, this.imageHeight, this.scaling, this.pixels);
    }
}
