package org.renvebex.strata.api.text;

import java.util.Objects;

import org.renvebex.strata.api.theme.SpriteId;

/// A sprite drawn within a text line.
///
/// A size of 0 by 0 means the sprite fits the line; any other size must be
/// positive and finite.
///
/// @param sprite the sprite to draw
/// @param width the declared width, or zero
/// @param height the declared height, or zero
public record InlineSprite(SpriteId sprite, float width, float height) implements InlineElement {

    public InlineSprite {
        Objects.requireNonNull(sprite, "sprite");
        // Exactly 0 by 0 marks line fitting; a single zero side is rejected below.
        final boolean fits = width == 0 && height == 0;
        // The negated comparisons also reject NaN, since NaN > 0 is false.
        if (!fits && (!(width > 0) || !(height > 0) || Float.isInfinite(width) || Float.isInfinite(height))) {
            throw new IllegalArgumentException("Inline sprite size must be positive and finite, or 0 by 0: " + width + " x " + height);
        }
    }

    /// A sprite that fits the line.
    public InlineSprite(final SpriteId sprite) {
        this(sprite, 0.0f, 0.0f);
    }

    /// Whether the sprite fits the line rather than declaring its own size.
    public boolean fitsLine() {
        // Equal to the constructor's rule, since the only allowed sizes with a zero are 0 by 0.
        return this.width == 0 && this.height == 0;
    }
}
