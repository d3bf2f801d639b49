/*
 * Declares a component that draws a single image source, chosen from a sprite, a composite visual
 * or a pixel buffer, together with tint, size, scaling and sampling settings and an opaque
 * application value. The VALUE and SPRITE property keys bind each getter to its setter, turning an
 * empty Optional into null when read. State captures the drawing settings as an immutable record
 * and refuses more than one source.
 */
package org.renvebex.strata.api.control.display;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.visual.PixelBuffer;
import org.renvebex.strata.api.visual.Sampling;
import org.renvebex.strata.api.visual.Visual;

/**
 * Widget rendering static visuals sourced from a sprite, a composite
 * {@link Visual}, or {@link PixelBuffer} pixels.
 *
 * <p>{@link #value() value} carries an opaque application value.
 */
public interface Image extends Component<Image>, HasCursor<Image>, HasTooltip<Image>, HasContextMenu<Image> {

    /**
     * The opaque application value.
     */
    PropertyKey<Image, Object> VALUE = PropertyKey.of("image.value", image -> image.value().orElse(null), Image::setValue);

    /**
     * The sprite to draw; empty means none.
     */
    PropertyKey<Image, SpriteId> SPRITE = PropertyKey.of("image.sprite", image -> image.sprite().orElse(null), Image::setSprite);

    Optional<SpriteId> sprite();

    Image setSprite(SpriteId sprite);

    Optional<Visual> visual();

    Image setVisual(Visual visual);

    Optional<PixelBuffer> pixels();

    Image setPixels(PixelBuffer pixels);

    Optional<Object> value();

    Image setValue(Object value);

    int tint();

    Image setTint(int tint);

    float imageWidth();

    float imageHeight();

    /**
     * Width and height are set together in one call; there is no separate setter for either.
     */
    Image setImageSize(float imageWidth, float imageHeight);

    Scaling scaling();

    Image setScaling(Scaling scaling);

    Sampling sampling();

    Image setSampling(Sampling sampling);

    /**
     * How the image fits its box.
     */
    enum Scaling {
        STRETCH,
        FIT,
        COVER,
        NONE
    }

    record State(
            SpriteId sprite,
            Visual visual,
            int tint,
            float imageWidth,
            float imageHeight,
            Scaling scaling,
            PixelBuffer pixels) {

        public State {
            // Counts the non-null sources: with a sprite and pixels both given the sum is 2 and
            // construction throws, while zero or one source passes.
            if ((sprite != null ? 1 : 0) + (visual != null ? 1 : 0) + (pixels != null ? 1 : 0) > 1) {
                throw new IllegalArgumentException("At most one of sprite, visual and pixels may be set");
            }

            // Only scaling is required; tint and the two sizes are taken as given, with no range
            // check.
            Objects.requireNonNull(scaling, "scaling");
        }

        public State(
                final SpriteId sprite,
                final Visual visual,
                final int tint,
                final float imageWidth,
                final float imageHeight,
                final Scaling scaling
        ) {
            // Delegates with pixels as null, so the source check runs over sprite and visual
            // alone.
            this(sprite, visual, tint, imageWidth, imageHeight, scaling, null);
        }

    }
}
