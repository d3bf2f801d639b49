package org.renvebex.strata.spi;

import java.util.Optional;

import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.theme.SpriteId;

/**
 * The natural sizes of a backend's sprites.
 */
@FunctionalInterface
public interface SpriteSizes {

    /**
     * A source that knows no sprite sizes.
     */
    SpriteSizes NONE = sprite -> Optional.empty();

    /**
     * The sprite's natural size.
     *
     * @param sprite The sprite.
     * @return The natural size, or nothing when the backend does not know it.
     */
    Optional<Size> size(SpriteId sprite);

}
