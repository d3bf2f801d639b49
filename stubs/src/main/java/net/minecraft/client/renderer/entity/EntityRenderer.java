// Stand-in for Minecraft's EntityRenderer (not the real game): only the members the project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Draws a kind of entity: each frame the game makes a state, has the renderer fill it from the entity, then submit
 * what it draws, in a pose at the entity's feet.
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {

    protected EntityRenderer(final EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    /** Takes where the entity is and how long its world has run; renderers add their own. */
    public void extractRenderState(final T entity, final S state, final float partialTick) {
        // The game lerps position and ages by the entity's tickCount.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.level().getGameTime() + partialTick;
    }

    /** Draws nothing of its own. */
    public void submit(final S state, final PoseStack poseStack, final SubmitNodeCollector collector,
            final CameraRenderState camera) {
    }
}
