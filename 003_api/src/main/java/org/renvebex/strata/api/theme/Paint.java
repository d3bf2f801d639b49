package org.renvebex.strata.api.theme;

import java.util.Objects;

import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;

/**
 * A recipe for painting a rectangle.
 *
 * <p>Values, not sprites: a {@link NineSlice} is a border inset description plus the sprite it
 * reads from. Drawing it on a given target is the {@code painter}'s job.
 */
public sealed interface Paint {

    /** Paint nothing. */
    Paint NONE = new Solid(0x00000000);

    /**
     * Blur whatever is behind the widget.
     *
     * @param blur the sampling radius
     * @param tint a colour applied over the result
     */
    static Paint backdrop(final float blur, final int tint) {
        return new Backdrop(blur, tint, 0);
    }

    /** As {@link #backdrop(float, int)}, masked to a rounded rectangle. */
    static Paint backdrop(final float blur, final int tint, final float radius) {
        return new Backdrop(blur, tint, radius);
    }

    /** Solid fill. */
    static Paint solid(final int argb) {
        return new Solid(argb);
    }

    /** Solid fill with rounded corners. */
    static Paint rounded(final int argb, final float radius) {
        return new Rounded(argb, radius);
    }

    /** Vertical gradient: {@code topArgb} at the top, {@code bottomArgb} at the bottom. */
    static Paint gradient(final int topArgb, final int bottomArgb) {
        return new Gradient(topArgb, bottomArgb);
    }

    /** Single sprite, untinted. */
    static Paint sprite(final SpriteId sprite) {
        return new Sprite(sprite, 0xFFFFFFFF);
    }

    /** Nine slice the sprite, untinted. */
    static Paint nineSlice(final SpriteId sprite, final Insets border) {
        return new NineSlice(sprite, border, 0xFFFFFFFF);
    }

    /**
     * Nine slice with an explicit source size, stretching the edges and the centre.
     *
     * <p>{@code border} must fit inside {@code size}.
     */
    static Paint nineSlice(final SpriteId sprite, final Size size, final Insets border) {
        return new NineSlice(sprite, border, 0xFFFFFFFF, size, false);
    }

    /**
     * Nine slice with an explicit source size, tiling the edges and the centre instead of
     * stretching them.
     */
    static Paint tiledNineSlice(final SpriteId sprite, final Size size, final Insets border) {
        return new NineSlice(sprite, border, 0xFFFFFFFF, size, true);
    }

    /**
     * Tile the sprite at the given size.
     *
     * <p>{@code size} is the size of one tile and must be positive.
     */
    static Paint tiled(final SpriteId sprite, final Size size) {
        return new Tiled(sprite, size, 0xFFFFFFFF);
    }

    /** Draw this paint into {@code rect} on {@code painter}. */
    default void paint(final Painter painter, final Rect rect) {
        switch (this) {
            case final Backdrop backdrop -> painter.backdrop(rect, backdrop.radius, backdrop.blur, backdrop.tint);
            case final Solid solid -> {
                // A fully transparent alpha byte skips the draw call; Rounded below does the same,
                // while gradients, sprites and backdrops are always handed to the painter.
                if (solid.argb >>> 24 != 0) {
                    painter.fill(rect, solid.argb);
                }
            }
            case final Rounded rounded -> {
                if (rounded.argb >>> 24 != 0) {
                    painter.fillRoundRect(rect, rounded.radius, rounded.argb);
                }
            }
            case final Gradient gradient -> painter.fillGradient(rect, gradient.topArgb, gradient.bottomArgb);
            case final Sprite sprite -> painter.sprite(sprite.sprite, rect, sprite.tint);
            case final Tiled tiled -> painter.tiled(tiled.sprite, rect, tiled.size, tiled.tint);
            case final NineSlice slice -> {
                // Without a source size the painter gets the shorter overload; a tiled slice
                // always has a size, as the constructor enforces.
                if (slice.size == null) {
                    painter.nineSlice(slice.sprite, rect, slice.border, slice.tint);
                } else {
                    painter.nineSlice(slice.sprite, rect, slice.size, slice.border, slice.tiled, slice.tint);
                }
            }
        }
    }

    /**
     * @param blur   sampling radius
     * @param tint   applied over the result
     * @param radius corner radius; {@code 0} means square corners
     */
    record Backdrop(float blur, int tint, float radius) implements Paint {
        public Backdrop {
            // Written as !(x >= 0) so NaN fails too, since every comparison with NaN is false.
            if (!(blur >= 0) || Float.isInfinite(blur)) {
                throw new IllegalArgumentException("Blur must be finite and not negative: " + blur);
            }
            if (!(radius >= 0) || Float.isInfinite(radius)) {
                throw new IllegalArgumentException("Corner radius must be finite and not negative: " + radius);
            }
        }
    }

    /**
     * Any int is accepted; zero alpha makes it paint nothing.
     */
    record Solid(int argb) implements Paint {}

    record Rounded(int argb, float radius) implements Paint {
        public Rounded {
            if (!(radius >= 0) || Float.isInfinite(radius)) {
                throw new IllegalArgumentException("Corner radius must be finite and not negative: " + radius);
            }
        }
    }

    record Gradient(int topArgb, int bottomArgb) implements Paint {}

    record Sprite(SpriteId sprite, int tint) implements Paint {
        public Sprite {
            Objects.requireNonNull(sprite, "sprite");
        }
    }

    record Tiled(SpriteId sprite, Size size, int tint) implements Paint {
        public Tiled {
            Objects.requireNonNull(sprite, "sprite");
            Objects.requireNonNull(size, "size");
            // The negated comparison also rejects NaN sizes; a zero-sized tile could never cover
            // the rectangle.
            if (!(size.width() > 0) || !(size.height() > 0)) {
                throw new IllegalArgumentException("Tile size must be positive: " + size);
            }
        }
    }

    /**
     * @param border the inset of each edge of the sprite
     * @param size   the source image's dimensions; {@code null} when not given
     * @param tiled  tile the edges instead of stretching them; needs a {@code size}
     */
    record NineSlice(SpriteId sprite, Insets border, int tint, Size size, boolean tiled) implements Paint {
        public NineSlice {
            Objects.requireNonNull(sprite, "sprite");
            Objects.requireNonNull(border, "border");
            // With no size there is nothing to check the borders against, so they go unvalidated
            // here.
            if (size == null) {
                if (tiled) {
                    throw new IllegalArgumentException("A tiled nine-slice needs a size");
                }
            } else {
                if (!(size.width() > 0) || !(size.height() > 0)) {
                    throw new IllegalArgumentException("Nine-slice size must be positive: " + size);
                }
                // Opposite borders together must fit inside the source size.
                if (border.left() + border.right() > size.width() || border.top() + border.bottom() > size.height()) {
                    throw new IllegalArgumentException("Borders " + border + " do not fit in " + size);
                }
            }
        }

        /** A stretched nine slice without an explicit source size. */
        public NineSlice(final SpriteId sprite, final Insets border, final int tint) {
            this(sprite, border, tint, null, false);
        }
    }

}
