// Stand-in for NeoForge's FeatureType (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.submit;

import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.resources.Identifier;

/** Names a kind of submitted node, which the feature renderer registered for it draws. */
public record FeatureType<N extends SubmitNode>(Identifier id) {
}
