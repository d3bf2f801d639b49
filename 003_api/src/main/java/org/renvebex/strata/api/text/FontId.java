package org.renvebex.strata.api.text;

import org.renvebex.strata.api.NamespacedId;

/// Identifies a font a text style requests.
///
/// @param namespace the namespace the font lives under
/// @param path the path of the font within its namespace
public record FontId(String namespace, String path) implements NamespacedId {

    public FontId {
        // Validation is left to NamespacedId.check, with "Font" naming the kind in its errors.
        NamespacedId.check("Font", namespace, path);
    }

    /// Creates the identifier from its namespace and path.
    public static FontId of(final String namespace, final String path) {
        return new FontId(namespace, path);
    }

    /// Parses the identifier from a `namespace:path` string.
    public static FontId parse(final String id) {
        // The parsed parts go through the canonical constructor and its check.
        return NamespacedId.parse("Font", id, FontId::new);
    }

    @Override
    public String toString() {
        // Matches the form parse reads, so parse(id.toString()) gives back an equal id.
        return this.namespace + ":" + this.path;
    }
}
