package org.renvebex.strata.api.theme;

import org.renvebex.strata.api.NamespacedId;

/**
 * The full id of a theme.
 */
public record ThemeId(String namespace, String path) implements NamespacedId {

    public ThemeId {
        // Same validation as SpriteId, with the kind name used in error messages.
        NamespacedId.check("Theme", namespace, path);
    }

    /** A theme of an explicit namespace. */
    public static ThemeId of(final String namespace, final String path) {
        return new ThemeId(namespace, path);
    }

    /**
     * Parse the full id of a theme, {@code "strata:dark"}.
     *
     * @throws IllegalArgumentException if it is not one
     */
    public static ThemeId parse(final String id) {
        // Parsed parts go back through the validating constructor.
        return NamespacedId.parse("Theme", id, ThemeId::new);
    }

    @Override
    public String toString() {
        return this.namespace + ':' + this.path;
    }

}
