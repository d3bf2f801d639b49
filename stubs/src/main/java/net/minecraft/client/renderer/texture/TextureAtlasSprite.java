// Stand-in for Minecraft's TextureAtlasSprite (not the real game): only the members the project calls.
package net.minecraft.client.renderer.texture;

/** A sprite placed in an atlas. */
public final class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(final SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents contents() {
        return this.contents;
    }
}
