// Stand-in for Minecraft's SpriteContents (not the real game): only the members the project calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;

/** A sprite's name, pixel size and metadata. */
public final class SpriteContents {
    private final Identifier name;
    private final int width;
    private final int height;
    private final Map<MetadataSectionType<?>, Object> metadata = new HashMap<>();

    public SpriteContents(final Identifier name, final int width, final int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /** Adds a metadata section; returns this. */
    public <T> SpriteContents with(final MetadataSectionType<T> type, final T section) {
        this.metadata.put(type, section);
        return this;
    }

    public Identifier name() {
        return this.name;
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getAdditionalMetadata(final MetadataSectionType<T> type) {
        return Optional.ofNullable((T) this.metadata.get(type));
    }
}
