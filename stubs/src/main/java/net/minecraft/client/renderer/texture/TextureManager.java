// Stand-in for Minecraft's TextureManager (not the real game): only the members the project calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The registered textures by id. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    /** Registers {@code texture} under {@code id}, closing one registered there before. */
    public void register(final Identifier id, final AbstractTexture texture) {
        final AbstractTexture old = this.textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** Drops and closes the texture under {@code id}, if any. */
    public void release(final Identifier id) {
        final AbstractTexture old = this.textures.remove(id);
        if (old != null) {
            old.close();
        }
    }

    /** The texture under {@code id}, or null. */
    public AbstractTexture getTexture(final Identifier id) {
        // Null for an id never registered; the game's creates, loads and registers a texture from
        // resources instead.
        return this.textures.get(id);
    }
}
