// Stand-in for Minecraft's EntityRendererProvider (not the real game): only the members the project calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/** Makes the renderer of a kind of entity, once the models are loaded. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {

    EntityRenderer<T, ?> create(Context context);

    /** What renderers are made with: the models. */
    record Context(EntityModelSet entityModelSet) {

        public ModelPart bakeLayer(final ModelLayerLocation layer) {
            return this.entityModelSet.bakeLayer(layer);
        }
    }
}
