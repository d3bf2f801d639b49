// Stand-in for Minecraft's resource identifier (not the real game): only the members the project calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Objects;

/** A {@code namespace:path} name, compared by value. */
public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    /** Written as {@code namespace:path}; a bare path reads in {@code minecraft}. */
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(text -> {
        final Identifier id = tryParse(text);
        return id == null ? DataResult.error(() -> "Not a valid identifier: " + text) : DataResult.success(id);
    }, Identifier::toString);

    private final String namespace;
    private final String path;

    private Identifier(final String namespace, final String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** @throws IllegalArgumentException when either part has characters an identifier cannot hold */
    public static Identifier fromNamespaceAndPath(final String namespace, final String path) {
        final Identifier id = tryBuild(namespace, path);
        if (id == null) {
            throw new IllegalArgumentException("Not a valid identifier: " + namespace + ":" + path);
        }
        return id;
    }

    /** The identifier, or null when either part is invalid. */
    /** An identifier in the game's own namespace. */
    public static Identifier withDefaultNamespace(final String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    public static Identifier tryBuild(final String namespace, final String path) {
        return valid(namespace, false) && valid(path, true) ? new Identifier(namespace, path) : null;
    }

    /** Parses {@code namespace:path} or a bare path in {@code minecraft}; null when invalid. */
    public static Identifier tryParse(final String text) {
        if (text == null) {
            return null;
        }
        final int colon = text.indexOf(':');
        return colon < 0 ? tryBuild(DEFAULT_NAMESPACE, text)
                : tryBuild(colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon), text.substring(colon + 1));
    }

    private static boolean valid(final String part, final boolean path) {
        if (part == null || part.isEmpty()) {
            return false;
        }
        for (int i = 0; i < part.length(); i++) {
            final char c = part.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/')) {
                return false;
            }
        }
        return true;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Identifier id && this.namespace.equals(id.namespace) && this.path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.namespace, this.path);
    }

    @Override
    public int compareTo(final Identifier other) {
        // Orders by namespace first; Minecraft compares the path first and the namespace only on a
        // tie.
        return this.toString().compareTo(other.toString());
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
