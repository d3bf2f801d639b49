/*
 * Draws a MALP console's monitor, turned to face the block's FACING direction. extractRenderState
 * collects the facing, the running flag, whether a remote view scene at this position has a frame,
 * and the game time. submit draws nothing while the console is off. Otherwise it draws one
 * full-bright panel: a flat FEED colour when live, or near-black with twelve specks when not. The
 * specks depend only on game time and their index, so they hold still within a tick and move on
 * the next.
 */
package com.valsalor.sgcraft.mod.client.malp;

import com.valsalor.sgcraft.mod.block.entity.MalpConsoleBlockEntity;
import com.valsalor.sgcraft.mod.client.Shapes;
import com.valsalor.sgcraft.mod.client.view.RemoteViewWorlds;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec3;

/// Draws a MALP console's monitor: dark while the console is off; while it runs, lit with the MALP's feed when this
/// client is shown a remote view on it, and with the snow of no signal when not.
public final class MalpConsoleRenderer implements BlockEntityRenderer<MalpConsoleBlockEntity, MalpConsoleRenderer.State> {

    private static final int FEED = 0xFF406080;
    private static final int SNOW = 0xFF909090;
    /**
     * The monitor's bounds in the faced frame: x from −0.38 to 0.38, y from 0.45 to 0.95, at depth
     * 0.3.
     */
    private static final float HALF = 0.38F;
    private static final float BOTTOM = 0.45F;
    private static final float TOP = 0.95F;
    private static final float FRONT = 0.3F;

    public MalpConsoleRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final MalpConsoleBlockEntity console, final State state, final float partialTick,
                                   final Vec3 cameraPos) {
        BlockEntityRenderer.super.extractRenderState(console, state, partialTick, cameraPos);
        state.facing = console.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        state.running = console.running();
        // live requires both a scene at this console's position and a frame in that scene; lacking
        // either, the monitor shows snow.
        state.live = RemoteViewWorlds.at(console.getBlockPos()).flatMap(RemoteViewWorlds.Scene::frame).isPresent();
        // Without a level, time stays 0 and the specks stop moving.
        state.time = console.getLevel() == null ? 0L : console.getLevel().getGameTime();
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        if (!state.running) {
            return;
        }
        // Pushing and popping around the facing rotation keeps it from carrying over to whatever
        // is drawn after.
        poseStack.pushPose();
        Shapes.face(poseStack, state.facing);
        collector.submitCustomGeometry(poseStack, RenderType.lightning(), (pose, out) -> {
            Shapes.panel(pose, out, -HALF, BOTTOM, HALF, TOP, FRONT, state.live ? FEED : 0xFF101010,
                         LightTexture.FULL_BRIGHT);
            if (!state.live) {
                // No signal: a few bright specks, moving each tick.
                for (int i = 0; i < 12; i++) {
                    // The seed mixes the tick and the speck's index. x comes from bits 40 to 55
                    // and y from bits 16 to 31, each scaled from 16 bits to the range 0 to 1.
                    final long seed = (state.time * 31 + i) * 0x9E3779B97F4A7C15L;
                    // 0.04 is subtracted so that a speck at the largest offset still ends inside:
                    // x reaches at most −0.38 + 0.72 = 0.34, and the speck ends at 0.38.
                    final float x = -HALF + (HALF * 2 - 0.04F) * ((seed >>> 40 & 0xFFFF) / 65535.0F);
                    final float y = BOTTOM + (TOP - BOTTOM - 0.04F) * ((seed >>> 16 & 0xFFFF) / 65535.0F);
                    // The 0.001 in front of the panel keeps the specks from z-fighting with it.
                    Shapes.panel(pose, out, x, y, x + 0.04F, y + 0.04F, FRONT + 0.001F, SNOW, LightTexture.FULL_BRIGHT);
                }
            }
        });
        poseStack.popPose();
    }

    /// What a MALP console is drawn from.
    public static final class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        /**
         * While false, submit draws nothing at all.
         */
        boolean running;
        /// Whether this client is shown a feed on the monitor.
        boolean live;
        long time;
    }
}
