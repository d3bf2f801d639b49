// Stand-in for Minecraft's EntityModelSet (not the real game): only the members the project calls.
package net.minecraft.client.model.geom;

import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The layer definitions registered at start-up, baked on demand. */
public final class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> layers;

    public EntityModelSet(final Map<ModelLayerLocation, LayerDefinition> layers) {
        this.layers = Map.copyOf(layers);
    }

    /** @throws IllegalArgumentException for a layer with no definition */
    public ModelPart bakeLayer(final ModelLayerLocation layer) {
        final LayerDefinition definition = this.layers.get(layer);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        return definition.bakeRoot();
    }
}
