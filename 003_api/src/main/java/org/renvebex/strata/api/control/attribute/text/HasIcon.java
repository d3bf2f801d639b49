/*
 * Icon capability whose icon is set from either a theme sprite id or a visual and read back as
 * optional values, with width and height set together.
 */
package org.renvebex.strata.api.control.attribute.text;

import java.util.Optional;

import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.visual.Visual;

public interface HasIcon<S extends HasIcon<S>> {

    Optional<SpriteId> iconSprite();

    Optional<Visual> iconVisual();

    S setIcon(final SpriteId sprite);

    S setIcon(final Visual visual);

    S clearIcon();

    float iconWidth();

    float iconHeight();

    S setIconSize(final float width, final float height);
}
