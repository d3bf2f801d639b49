// Stand-in for Minecraft's LightTexture (not the real game): only the members the project calls.
package net.minecraft.client.renderer;

/** Packs block and sky light, each from 0 to 15, into one number as vertices take it. */
public final class LightTexture {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightTexture() {
    }

    public static int pack(final int block, final int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(final int packed) {
        return packed >>> 4 & 0xF;
    }

    public static int sky(final int packed) {
        return packed >>> 20 & 0xF;
    }
}
