// Stand-in for Minecraft's BlockEntityRendererProvider (not the real game): only the members the project calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes the renderer of a kind of block entity, once the models are loaded. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {

    BlockEntityRenderer<T, S> create(Context context);

    /** What renderers are made with: the models. */
    record Context(EntityModelSet entityModelSet) {

        public ModelPart bakeLayer(final ModelLayerLocation layer) {
            return this.entityModelSet.bakeLayer(layer);
        }
    }
}
