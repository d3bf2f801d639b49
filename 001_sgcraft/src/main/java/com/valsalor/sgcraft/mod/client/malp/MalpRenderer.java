/*
 * Draws a MALP from a State that extractRenderState fills each frame: heading, camera pan and
 * tilt, lamp, and a wheel roll worked out from its motion. submit turns the pose to the heading,
 * scales sixteenths to blocks, and submits the body model, which MalpModel poses from the same
 * State, then the lamp glow while it is lit.
 */
package com.valsalor.sgcraft.mod.client.malp;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.entity.MalpEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

/// Draws a MALP: its body turned to its heading, its wheels rolling as it drives, its camera panned and tilted as
/// its driver turned it, and its lamp glowing while lit.
public final class MalpRenderer extends EntityRenderer<MalpEntity, MalpRenderer.State> {

    private static final Identifier TEXTURE = SGCraft.id("textures/entity/malp.png");
    private static final Identifier GLOW_TEXTURE = SGCraft.id("textures/entity/malp_glow.png");

    private final MalpModel model;
    private final Model<State> glow;

    public MalpRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.model = new MalpModel(context.bakeLayer(MalpModel.LAYER));
        final ModelPart glow = context.bakeLayer(MalpModel.GLOW_LAYER);
        final ModelPart lamp = glow.getChild("lamp");
        // The lamp turns by the same pan and tilt, with the same signs, as the camera head in
        // MalpModel.pose; its pivot at y 21, z 6 is the head's (mast at 10 plus head at 11), so it
        // moves with the camera.
        this.glow = new Model<>(glow, RenderType::eyes) {
            @Override
            public void setupAnim(final State state) {
                lamp.yRot = (float) -Math.toRadians(state.pan);
                lamp.xRot = (float) Math.toRadians(state.tilt);
            }
        };
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final MalpEntity malp, final State state, final float partialTick) {
        // The base call must come first: it fills ageInTicks, used below, and lightCoords, used by
        // submit.
        super.extractRenderState(malp, state, partialTick);
        state.yaw = malp.getYRot();
        state.pan = malp.mastYaw();
        state.tilt = malp.mastPitch();
        state.lamp = malp.lamp();
        // Rolled as far as its speed along its heading carries it over its life: the wheels turn with it, backwards
        // when it backs.
        final double heading = Math.toRadians(state.yaw);
        // Forward for yaw θ is (-sin θ, cos θ) in x and z; at yaw 90, moving x by -0.2 a tick
        // gives along 0.2, and moving the other way gives -0.2.
        final double along = -Math.sin(heading) * malp.getDeltaMovement().x + Math.cos(heading) * malp.getDeltaMovement().z;
        // At 0.1 a tick and age 40 this is 4, which MalpModel turns into 4 × 16 / 3, about 21.3
        // radians of wheel turn.
        state.rolled = (float) (along * state.ageInTicks);
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.mulPose(new Quaternionf().rotateY((float) -Math.toRadians(state.yaw)));
        poseStack.scale(1.0F / 16.0F, 1.0F / 16.0F, 1.0F / 16.0F);
        collector.submitModel(this.model, state, poseStack, RenderType.entityCutout(TEXTURE), state.lightCoords,
                              0xFFFFFFFF);
        if (state.lamp) {
            collector.submitModel(this.glow, state, poseStack, RenderType.eyes(GLOW_TEXTURE), LightTexture.FULL_BRIGHT,
                                  0xFFFFFFFF);
        }
        poseStack.popPose();
    }

    /// What a MALP is drawn from.
    public static final class State extends EntityRenderState {
        float yaw;
        float pan;
        float tilt;
        boolean lamp;
        float rolled;
    }
}
