// Stand-in for Minecraft's PictureInPictureRenderer (not the real game): only the members the project calls.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Draws the pictures of one kind of state into a texture shown in the GUI. The game calls {@link #prepare} for each
 * state submitted in a frame; here what it draws goes to its buffers and no further.
 */
public abstract class PictureInPictureRenderer<S extends PictureInPictureRenderState> implements AutoCloseable {
    protected final MultiBufferSource.BufferSource bufferSource;

    protected PictureInPictureRenderer(final MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public abstract Class<S> getRenderStateClass();

    protected abstract void renderToTexture(S state, PoseStack poseStack);

    protected abstract String getTextureLabel();

    /** Draws the state's picture. */
    public void prepare(final S state) {
        this.renderToTexture(state, new PoseStack());
    }

    /**
     * Empty here; the game's renderer frees its texture on close.
     */
    @Override
    public void close() {
    }
}
