package com.valsalor.sgcraft.mod.client.rings;

import com.valsalor.sgcraft.mod.client.Shapes;
import com.valsalor.sgcraft.mod.rings.RingPlatformBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/// Draws a ring platform's rings during its half of a trip: five rings rise from the platform (or drop from a
/// ceiling platform) one after another, stack around the space they close on, flash as the trip goes, and sink back.
public final class RingPlatformRenderer implements BlockEntityRenderer<RingPlatformBlockEntity, RingPlatformRenderer.State> {

    private static final int RINGS = 5;
    /// The share of the half the rings take to stack, and to sink back.
    private static final float STACK = 0.3F;
    private static final float SPACING = 0.55F;
    private static final float OUTER = 1.5F;
    private static final float INNER = 1.2F;
    private static final int METAL = 0xFFB8A070;
    private static final int FLASH = 0xFFFFFFFF;

    public RingPlatformRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final RingPlatformBlockEntity platform, final State state, final float partialTick,
                                   final Vec3 cameraPos) {
        BlockEntityRenderer.super.extractRenderState(platform, state, partialTick, cameraPos);
        final Level level = platform.getLevel();
        state.running = platform.running() && level != null;
        // Ticks since the trip began, over the half's length: 0 at the start and 1 when this
        // platform's half ends. Outside that range nothing is drawn.
        state.progress = state.running ? (level.getGameTime() + partialTick - platform.startTime())
                / RingPlatformBlockEntity.HALF : 0.0F;
        // Made relative to the platform so it can serve as the translation below.
        state.floor = platform.findFloor() - platform.getBlockPos().getY();
        state.ceiling = platform.ceiling();
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        // Outside its half, the platform draws no rings.
        if (!state.running || state.progress < 0.0F || state.progress > 1.0F) {
            return;
        }
        final float p = state.progress;
        poseStack.pushPose();
        poseStack.translate(0.5, state.floor, 0.5);
        // A quarter turn about x carries the pose's +z onto +y.
        poseStack.mulPose(new Quaternionf().rotateX((float) (-Math.PI / 2.0)));
        collector.submitCustomGeometry(poseStack, RenderType.solid(), (pose, out) -> {
            for (int ring = 0; ring < RINGS; ring++) {
                // The spread grows over the first 0.3 of the half, holds, then shrinks over the
                // last 0.3. At p 0.15 it is 0.5, so ring 4 stands 4 × 0.55 × 0.5 = 1.1 away. A
                // ceiling platform stacks downward.
                final float height = ring * SPACING * Math.min(1.0F, Math.min(p / STACK, (1.0F - p) / STACK)) * (state.ceiling ? -1 : 1);
                // Each ring is drawn twice, 0.1 apart, on the side away from the platform.
                Shapes.ring(pose, out, INNER, OUTER, height + (state.ceiling ? 0.0F : 0.1F), 0.0, 2.0 * Math.PI, 24, METAL,
                            state.lightCoords);
                Shapes.ring(pose, out, INNER, OUTER, height + (state.ceiling ? -0.1F : 0.0F), 0.0, 2.0 * Math.PI, 24,
                            METAL, state.lightCoords);
            }
        });
        // Lit only while p is between 0.3 and 0.7, peaking at 1 at the middle, while the stack is
        // fully up.
        final float flash = 1.0F - Math.abs(p - 0.5F) / 0.2F;
        if (flash > 0.0F) {
            // A disc inside the rings, halfway up the full stack.
            collector.submitCustomGeometry(poseStack, RenderType.lightning(), (pose, out) ->
                    Shapes.ring(pose, out, 0.0F, INNER, (state.ceiling ? -1 : 1) * RINGS * SPACING / 2.0F, 0.0,
                                2.0 * Math.PI, 24, Shapes.alpha(FLASH, flash), LightTexture.FULL_BRIGHT));
        }
        poseStack.popPose();
    }

    /// The rings stack from a floor or ceiling away from the platform, so they are drawn even when it is out of view.
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /// What a ring platform is drawn from.
    public static final class State extends BlockEntityRenderState {
        boolean running;
        /// How far through this platform's half of the trip, from 0 to 1.
        float progress;
        /// How far below or above the platform the rings stack from, in blocks.
        int floor;
        boolean ceiling;
    }
}
