// Stand-in for Minecraft's NoopRenderer (not the real game): only the members the project calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Draws nothing for its kind of entity. */
public class NoopRenderer<T extends Entity> extends EntityRenderer<T, EntityRenderState> {

    public NoopRenderer(final EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
