/*
 * Draws a drone from a single value captured each frame, its motion. extractRenderState stores the
 * motion in State. submit then draws, full bright and additive, a pulsing core at the entity's
 * origin and PIECES boxes stretching back along the reverse of that motion, each smaller and
 * fainter than the one before.
 */
package com.valsalor.sgcraft.mod.client.jumper;

import com.valsalor.sgcraft.mod.client.Shapes;
import com.valsalor.sgcraft.mod.entity.DroneEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.phys.Vec3;

/// Draws a drone: a glowing golden core with a fading trail behind it, along the way it flies.
public final class DroneRenderer extends EntityRenderer<DroneEntity, DroneRenderer.State> {

    private static final int CORE = 0xFFFFD040;
    private static final int TRAIL = 0xFFFF9020;
    /// Trail pieces, and how many ticks of flight the trail spans.
    private static final int PIECES = 6;
    /**
     * With SPAN at 1.5, the trail reaches back as far as the drone moves in 1.5 ticks.
     */
    private static final float SPAN = 1.5F;
    private static final float SIZE = 0.15F;

    public DroneRenderer(final EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final DroneEntity drone, final State state, final float partialTick) {
        super.extractRenderState(drone, state, partialTick);
        state.motion = drone.getDeltaMovement();
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        // For example, a motion of (0.4, 0, 0) gives back = (-0.6, 0, 0), and the last piece sits
        // there.
        final Vec3 back = state.motion.scale(-SPAN);
        // The core's scale swings between 0.8 and 1.2, advancing 1.3 radians of the sine per tick
        // of age.
        final float pulse = 1.0F + 0.2F * (float) Math.sin(state.ageInTicks * 1.3F);
        collector.submitCustomGeometry(poseStack, RenderType.lightning(), (pose, out) -> {
            final float core = SIZE * pulse;
            Shapes.box(pose, out, -core, -core, -core, core, core, core, CORE, LightTexture.FULL_BRIGHT);
            for (int i = 1; i <= PIECES; i++) {
                // share runs from 1/6 to 1. At i = 1 the half-size is 0.15 × (1 − 0.133) ≈ 0.13
                // with alpha factor 0.83. At i = 6 it is 0.03 with alpha factor 0, at the trail's
                // far end.
                final float share = (float) i / PIECES;
                final float size = SIZE * (1.0F - share * 0.8F);
                final float x = (float) back.x * share;
                final float y = (float) back.y * share;
                final float z = (float) back.z * share;
                Shapes.box(pose, out, x - size, y - size, z - size, x + size, y + size, z + size,
                           Shapes.alpha(TRAIL, 1.0F - share), LightTexture.FULL_BRIGHT);
            }
        });
    }

    /// What a drone is drawn from.
    public static final class State extends EntityRenderState {
        /**
         * The zero default means a state that was never filled has a zero-length trail, so every
         * piece sits on the core.
         */
        Vec3 motion = Vec3.ZERO;
    }
}
