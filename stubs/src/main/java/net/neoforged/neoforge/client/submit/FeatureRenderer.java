// Stand-in for NeoForge's FeatureRenderer (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.submit;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.feature.submit.SubmitNode;

/** Draws the nodes of its feature type submitted in a frame, one after another, into the buffers. */
public interface FeatureRenderer<N extends SubmitNode> {

    void render(N node, MultiBufferSource buffers);
}
