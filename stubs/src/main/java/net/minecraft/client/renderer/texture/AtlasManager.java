// Stand-in for Minecraft's atlas manager (not the real game): only the members the project calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The loaded atlases by id. */
public final class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    /** Loads an empty atlas under {@code id}, or returns the one loaded there. */
    public TextureAtlas load(final Identifier id) {
        return this.atlases.computeIfAbsent(id, TextureAtlas::new);
    }

    /** @throws IllegalStateException when no atlas is loaded under {@code id} */
    public TextureAtlas getAtlasOrThrow(final Identifier id) {
        final TextureAtlas atlas = this.atlases.get(id);
        if (atlas == null) {
            throw new IllegalStateException("No atlas is loaded under " + id);
        }
        return atlas;
    }
}
