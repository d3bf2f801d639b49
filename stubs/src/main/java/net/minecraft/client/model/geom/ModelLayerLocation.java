// Stand-in for Minecraft's ModelLayerLocation (not the real game): only the members the project calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names a layer of a model: the model and which layer of it. */
public record ModelLayerLocation(Identifier model, String layer) {
}
