package com.valsalor.sgcraft.mod.client.shield;

import com.valsalor.sgcraft.mod.client.Shapes;
import com.valsalor.sgcraft.mod.shield.CityShieldBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Draws a raised city shield: faint blue walls where its box stands, shimmering slowly.
public final class CityShieldRenderer implements BlockEntityRenderer<CityShieldBlockEntity, CityShieldRenderer.State> {

    /**
     * The walls' colour as ARGB.
     */
    private static final int WALL = 0x4080C0FF;

    public CityShieldRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final CityShieldBlockEntity shield, final State state, final float partialTick,
                                   final Vec3 cameraPos) {
        BlockEntityRenderer.super.extractRenderState(shield, state, partialTick, cameraPos);
        state.active = shield.active();
        // The shield's box is in world coordinates. It is moved by the block's position so it is
        // drawn from the block's corner: a box from x 100 to 110, with its block at x 104, becomes
        // -4 to 6.
        state.box = shield.box().move(-shield.getBlockPos().getX(), -shield.getBlockPos().getY(), -shield.getBlockPos().getZ());
        // Without a level the shimmer stays at 1. Otherwise it swings between 0.6 and 1.0, taking
        // about 126 ticks per swing (2π / 0.05). The partial tick smooths it between ticks.
        state.shimmer = shield.getLevel() == null ? 1.0F
                : 0.8F + 0.2F * (float) Math.sin((shield.getLevel().getGameTime() + partialTick) * 0.05);
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        // A lowered shield draws nothing, though its state is still read each frame.
        if (!state.active) {
            return;
        }
        final AABB box = state.box;
        // Alpha is 0.25 times the shimmer, so from 0.15 to 0.25. Full brightness keeps the walls
        // equally bright in the dark.
        collector.submitCustomGeometry(poseStack, RenderType.translucent(), (pose, out) ->
                Shapes.box(pose, out, (float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX, (float) box.maxY,
                           (float) box.maxZ, Shapes.alpha(WALL, 0.25F * state.shimmer), LightTexture.FULL_BRIGHT));
    }

    /// The shield's walls stand away from its block, so it is drawn even when that block is out of view.
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /// The shield reaches blocks away; it is drawn from as far as its walls may be seen.
    @Override
    public int getViewDistance() {
        return 256;
    }

    /// What a city shield is drawn from.
    public static final class State extends BlockEntityRenderState {
        boolean active;
        /// The shield's box, from the block's corner.
        AABB box = new AABB(0, 0, 0, 1, 1, 1);
        float shimmer;
    }
}
