package com.valsalor.sgcraft.mod.client.gate;

import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.client.Shapes;
import com.valsalor.sgcraft.mod.gate.DialPhase;
import com.valsalor.sgcraft.mod.gate.DialStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.neoforged.neoforge.client.submit.FeatureRenderer;
import net.neoforged.neoforge.client.submit.FeatureType;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/// Draws the stargates submitted in a frame, each from its [Node] alone: the ring, the symbol ring turned as far as
/// the dial has it (or the whole gate, for a Universe gate), the chevrons with those locked lit, the event horizon
/// with its ripples while there is a wormhole, and the iris across the opening while it is shut or moving. One instance draws every gate, so it keeps nothing between nodes.
public final class GateFeatureRenderer implements FeatureRenderer<GateFeatureRenderer.Node> {

    public static final FeatureType<Node> TYPE = new FeatureType<>(SGCraft.id("stargate"));

    private static final int RING = 0xFF7A7A80;
    private static final int SYMBOLS = 0xFF5A5A62;
    private static final int GLYPH = 0xFFD8D8E0;
    private static final int CHEVRON = 0xFF803020;
    private static final int CHEVRON_LIT = 0xFFFF8020;
    private static final int HORIZON = 0xC04080FF;
    private static final int IRIS = 0xFF9A9AA2;
    private static final int SEGMENTS = 48;
    private static final int SYMBOL_COUNT = 39;
    /// How far a step of ripple height stands out, in blocks.
    private static final float RIPPLE = 0.08F;

    @Override
    public void render(final Node node, final MultiBufferSource buffers) {
        final PoseStack poseStack = new PoseStack();
        poseStack.last().pose().set(node.pose().pose());
        poseStack.last().normal().set(node.pose().normal());
        final float outer = node.radius() + 0.5F;
        final float inner = node.radius() - 0.4F;
        if (node.style() == DialStyle.UNIVERSE) {
            poseStack.mulPose(new Quaternionf().rotateZ((float) Math.toRadians(node.ringAngle())));
        }
        PoseStack.Pose pose = poseStack.last();
        final VertexConsumer solid = buffers.getBuffer(RenderType.solid());
        Shapes.ring(pose, solid, inner, outer, 0.5F, 0.0, 2.0 * Math.PI, SEGMENTS, RING, node.light());
        Shapes.ring(pose, solid, inner, outer, -0.5F, 0.0, 2.0 * Math.PI, SEGMENTS, RING, node.light());
        poseStack.pushPose();
        if (node.style() == DialStyle.MILKY_WAY) {
            poseStack.mulPose(new Quaternionf().rotateZ((float) Math.toRadians(node.ringAngle())));
        }
        pose = poseStack.last();
        final float band = inner + 0.35F;
        Shapes.ring(pose, solid, inner, band, 0.51F, 0.0, 2.0 * Math.PI, SEGMENTS, SYMBOLS, node.light());
        for (int glyph = 0; glyph < SYMBOL_COUNT; glyph++) {
            final double at = Math.PI / 2.0 - 2.0 * Math.PI * glyph / SYMBOL_COUNT;
            Shapes.ring(pose, solid, inner + 0.08F, band - 0.08F, 0.52F, at - 0.03, at + 0.03, 1, GLYPH, node.light());
        }
        poseStack.popPose();
        pose = poseStack.last();
        final VertexConsumer glow = buffers.getBuffer(RenderType.lightning());
        for (int chevron = 0; chevron < node.chevrons(); chevron++) {
            // The first locks at the top's right and they go round clockwise; the last always sits at the top.
            final int slot = chevron == node.chevrons() - 1 ? 0 : chevron + 1;
            final double at = Math.PI / 2.0 - 2.0 * Math.PI * slot / 9.0;
            final boolean lit = chevron < node.engaged() || node.phase() == DialPhase.CONNECTED && chevron == node.chevrons() - 1;
            Shapes.ring(pose, lit ? glow : solid, outer - 0.35F, outer + 0.1F, 0.55F, at - 0.12, at + 0.12, 2,
                        lit ? CHEVRON_LIT : CHEVRON, lit ? LightTexture.FULL_BRIGHT : node.light());
        }
        if (node.iris() != IrisState.OPEN) {
            // Moving, it stands half open.
            final float hole = node.iris() == IrisState.CLOSED ? 0.0F : inner / 2.0F;
            Shapes.ring(pose, solid, hole, inner, 0.1F, 0.0, 2.0 * Math.PI, SEGMENTS, IRIS, node.light());
            Shapes.ring(pose, solid, hole, inner, -0.1F, 0.0, 2.0 * Math.PI, SEGMENTS, IRIS, node.light());
        }
        final float[][] horizon = node.horizon();
        if (horizon != null) {
            final VertexConsumer clear = buffers.getBuffer(RenderType.translucent());
            final int rings = horizon.length;
            final int spokes = horizon[0].length;
            for (int ring = 0; ring < rings; ring++) {
                final float r0 = inner * ring / rings;
                final float r1 = inner * (ring + 1) / rings;
                for (int spoke = 0; spoke < spokes; spoke++) {
                    final double a = 2.0 * Math.PI * spoke / spokes;
                    final double b = 2.0 * Math.PI * (spoke + 1) / spokes;
                    final float h0 = horizon[ring][spoke] * RIPPLE;
                    final float h1 = horizon[ring][(spoke + 1) % spokes] * RIPPLE;
                    final float hIn = ring == 0 ? h0 : horizon[ring - 1][spoke] * RIPPLE;
                    final float hInB = ring == 0 ? h1 : horizon[ring - 1][(spoke + 1) % spokes] * RIPPLE;
                    Shapes.quad(pose, clear, new float[]{
                            (float) Math.cos(a) * r0, (float) Math.sin(a) * r0, hIn,
                            (float) Math.cos(a) * r1, (float) Math.sin(a) * r1, h0,
                            (float) Math.cos(b) * r1, (float) Math.sin(b) * r1, h1,
                            (float) Math.cos(b) * r0, (float) Math.sin(b) * r0, hInB}, 0, 0, 1, HORIZON,
                                LightTexture.FULL_BRIGHT);
                }
            }
        }
    }

    /// One gate to draw: the pose at the middle of its ring, facing out of its front; how it dials; its radius in
    /// blocks; its chevrons and how many are locked; its phase and how far its rings are turned, in degrees; the
    /// heights of its horizon's ripples, null while it has none; where its iris is; and the light where it stands.
    public record Node(PoseStack.Pose pose, DialStyle style, int radius, int chevrons, int engaged, DialPhase phase,
                       float ringAngle, float @Nullable [][] horizon, IrisState iris, int light) implements SubmitNode {

        @Override
        public FeatureType<Node> featureType() {
            return TYPE;
        }
    }
}
