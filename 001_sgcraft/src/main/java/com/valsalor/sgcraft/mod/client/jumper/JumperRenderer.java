/*
 * Draws a puddle jumper in two steps: extractRenderState copies the entity's yaw, hatch, pods,
 * bays and switches into a State each frame, and submit draws from that State alone. The hull
 * model reads the same State in its setupAnim to pose the hatch, pods and bays, and the lights
 * model reads it to hide the headlights. Everything is submitted under one pose turned to the yaw
 * and scaled from sixteenths to blocks, so the shield box is given in the model's own units.
 */
package com.valsalor.sgcraft.mod.client.jumper;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.client.Shapes;
import com.valsalor.sgcraft.mod.entity.PuddleJumperEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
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

/// Draws a puddle jumper: its hull in the pose its hatch, pods and bays are in, the windshield see-through, its
/// lights glowing while the drive is on (the headlights while they are on), and its shield as a blue shell while it
/// is up. A cloaked jumper is unseen from outside and a faint shape to those aboard.
public final class JumperRenderer extends EntityRenderer<PuddleJumperEntity, JumperRenderer.State> {

    private static final Identifier TEXTURE = SGCraft.id("textures/entity/puddle_jumper.png");
    private static final Identifier GLASS_TEXTURE = SGCraft.id("textures/entity/puddle_jumper_glass.png");
    private static final Identifier GLOW_TEXTURE = SGCraft.id("textures/entity/puddle_jumper_glow.png");
    private static final int SHIELD = 0x3080C0FF;
    /// How far the shield stands off the hull, in sixteenths.
    private static final float SHIELD_GAP = 6.0F;

    private final JumperModel model;
    /**
     * A bare part rather than a model, so it has no setupAnim and is drawn as baked.
     */
    private final ModelPart glass;
    private final Model<State> glow;

    public JumperRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.model = new JumperModel(context.bakeLayer(JumperModel.LAYER));
        this.glass = context.bakeLayer(JumperModel.GLASS_LAYER);
        final ModelPart glow = context.bakeLayer(JumperModel.GLOW_LAYER);
        // The lights model always shows its cabin strip when drawn, but hides the headlight cubes
        // while the headlights are off.
        this.glow = new Model<>(glow, RenderType::eyes) {
            @Override
            public void setupAnim(final State state) {
                glow.getChild("headlights").visible = state.headlights;
            }
        };
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final PuddleJumperEntity jumper, final State state, final float partialTick) {
        super.extractRenderState(jumper, state, partialTick);
        state.yaw = jumper.getYRot();
        state.hatchOpen = jumper.hatchOpen();
        state.podsOut = jumper.podsOut();
        // The bays are the only value taken with partialTick; the rest are read as they stand.
        state.bays = jumper.bays(partialTick);
        state.powered = jumper.powered();
        state.headlights = jumper.headlights();
        state.shieldUp = jumper.shieldUp();
        state.cloaked = jumper.cloaked();
        final Minecraft minecraft = Minecraft.getInstance();
        // True only when the local player rides this very jumper; with no client or no player, it
        // is false.
        state.aboard = minecraft != null && minecraft.player != null && minecraft.player.getVehicle() == jumper;
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        // Seen from outside, a cloaked jumper submits nothing, not even its shield; this returns
        // before the push, so the stack stays balanced.
        if (state.cloaked && !state.aboard) {
            return;
        }
        poseStack.pushPose();
        poseStack.mulPose(new Quaternionf().rotateY((float) -Math.toRadians(state.yaw)));
        poseStack.scale(1.0F / 16.0F, 1.0F / 16.0F, 1.0F / 16.0F);
        // Cloaked, the hull is drawn at a quarter alpha; the same tint goes to the lights, so they
        // fade too, while the glass gets its own 0.1 or 0.5.
        final int tint = Shapes.alpha(0xFFFFFF, state.cloaked ? 0.25F : 1.0F);
        // Cloaked, the hull switches to a translucent type so its partial alpha blends.
        collector.submitModel(this.model, state, poseStack, state.cloaked ? RenderType.entityTranslucent(TEXTURE)
                : RenderType.entityCutout(TEXTURE), state.lightCoords, tint);
        collector.submitModelPart(this.glass, poseStack, RenderType.entityTranslucent(GLASS_TEXTURE), state.lightCoords,
                                  Shapes.alpha(0xFFFFFF, state.cloaked ? 0.1F : 0.5F));
        if (state.powered) {
            collector.submitModel(this.glow, state, poseStack, RenderType.eyes(GLOW_TEXTURE), LightTexture.FULL_BRIGHT, tint);
        }
        if (state.shieldUp) {
            // The box is the hull's extent, x -22 to 22, y 0 to 34, z -56 to 56, grown by the gap
            // on every side: -28 to 28, -6 to 40 and -62 to 62 sixteenths.
            collector.submitCustomGeometry(poseStack, RenderType.translucent(), (pose, out) ->
                    Shapes.box(pose, out, -22.0F - SHIELD_GAP, -SHIELD_GAP, -56.0F - SHIELD_GAP, 22.0F + SHIELD_GAP,
                               34.0F + SHIELD_GAP, 56.0F + SHIELD_GAP, SHIELD, LightTexture.FULL_BRIGHT));
        }
        poseStack.popPose();
    }

    /// What a jumper is drawn from.
    public static final class State extends EntityRenderState {
        float yaw;
        boolean hatchOpen;
        boolean podsOut;
        float bays;
        boolean powered;
        boolean headlights;
        boolean shieldUp;
        boolean cloaked;
        /// Whether the player looking is aboard.
        boolean aboard;
    }
}
