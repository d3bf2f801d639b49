// Stand-in for Minecraft's AbstractTexture (not the real game): only the members the project calls.
package net.minecraft.client.renderer.texture;

/** A texture the texture manager can hold. */
public abstract class AbstractTexture implements AutoCloseable {

    /**
     * Frees nothing here; the game's close releases the texture's GPU resources.
     */
    @Override
    public void close() {
    }
}
