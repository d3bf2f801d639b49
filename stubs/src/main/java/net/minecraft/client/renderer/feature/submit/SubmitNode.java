// Stand-in for Minecraft's SubmitNode (not the real game): only the members the project calls.
package net.minecraft.client.renderer.feature.submit;

import net.neoforged.neoforge.client.submit.FeatureType;

/** Something submitted to be drawn later in the frame, by the feature renderer registered for its type. */
public interface SubmitNode {

    FeatureType<?> featureType();
}
