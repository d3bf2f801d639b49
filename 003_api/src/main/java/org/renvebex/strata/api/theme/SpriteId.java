package org.renvebex.strata.api.theme;

import org.renvebex.strata.api.NamespacedId;

/**
 * The full id of a sprite: namespace and path.
 */
public record SpriteId(String namespace, String path) implements NamespacedId {

    public SpriteId {
        // Shared validation with ThemeId; invalid parts throw before the record exists.
        NamespacedId.check("Sprite", namespace, path);
    }

    /** A sprite of an explicit namespace. */
    public static SpriteId of(final String namespace, final String path) {
        return new SpriteId(namespace, path);
    }

    /**
     * Parse the full id of a sprite, {@code "minecraft:block/dirt"}.
     *
     * @throws IllegalArgumentException if it is not one
     */
    public static SpriteId parse(final String id) {
        // The constructor reference routes parsed parts back through the validating constructor.
        return NamespacedId.parse("Sprite", id, SpriteId::new);
    }

    @Override
    public String toString() {
        return namespace + ':' + path;
    }

}
