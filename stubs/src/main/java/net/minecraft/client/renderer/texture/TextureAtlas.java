// Stand-in for Minecraft's TextureAtlas (not the real game): only the members the project calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The sprites of one atlas by name; holds only what was added with {@link #addSprite}. */
public final class TextureAtlas {
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private final TextureAtlasSprite missing =
            new TextureAtlasSprite(new SpriteContents(MissingTextureAtlasSprite.getLocation(), 16, 16));

    public TextureAtlas(final Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return this.location;
    }

    /** Adds (or replaces) a sprite under its name. */
    public TextureAtlasSprite addSprite(final SpriteContents contents) {
        final TextureAtlasSprite sprite = new TextureAtlasSprite(contents);
        this.sprites.put(contents.name(), sprite);
        return sprite;
    }

    /** The named sprite, or the missing sprite. */
    public TextureAtlasSprite getSprite(final Identifier name) {
        return this.sprites.getOrDefault(name, this.missing);
    }
}
