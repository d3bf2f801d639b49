/*
 * Draws an obelisk block entity in two passes. `extractRenderState` copies the facing, the kind
 * and a glow level into `State`. `submit` turns the pose to that facing and calls the shared
 * `obelisk` method, which the item renderer also uses. That method submits the stone as cutout
 * geometry, lit by the block's light, and the runes as an emissive layer at full brightness.
 */
package com.valsalor.sgcraft.mod.client.obelisk;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.client.Shapes;
import com.valsalor.sgcraft.mod.obelisk.AsgardObeliskBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/// Draws an Asgard obelisk from its lower half: a two-block column narrowing to a capped top, and on its face the
/// runes of its kind (knotwork or plain), which glow, pulsing, while it is linked to another obelisk.
public final class ObeliskRenderer implements BlockEntityRenderer<AsgardObeliskBlockEntity, ObeliskRenderer.State> {

    private static final Identifier STONE = SGCraft.id("textures/block/asgard_obelisk.png");
    private static final Identifier RUNES = SGCraft.id("textures/block/asgard_obelisk_runes.png");
    private static final int STONE_COLOR = 0xFFB0B0A8;
    /**
     * This colour has no alpha byte of its own; the glow level supplies the runes' opacity when
     * they are drawn.
     */
    private static final int RUNE_COLOR = 0x60A0E0;

    /**
     * Nothing is taken from the context; all drawing uses the fixed textures above.
     */
    public ObeliskRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final AsgardObeliskBlockEntity obelisk, final State state, final float partialTick,
                                   final Vec3 cameraPos) {
        BlockEntityRenderer.super.extractRenderState(obelisk, state, partialTick, cameraPos);
        state.facing = obelisk.facing();
        state.knotwork = "knotwork".equals(obelisk.kind());
        // An unlinked obelisk glows a steady 0.15, and one with no level a steady 1.0. A linked
        // one pulses between 0.4 and 1.0 on a sine wave about 42 ticks long (2π / 0.15). Adding
        // partialTick makes the pulse move smoothly between ticks.
        state.glow = obelisk.link().isEmpty() ? 0.15F : obelisk.getLevel() == null ? 1.0F
                : 0.7F + 0.3F * (float) Math.sin((obelisk.getLevel().getGameTime() + partialTick) * 0.15);
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        poseStack.pushPose();
        // The pose is turned to the stored facing before drawing, because the obelisk geometry is
        // built facing +z.
        Shapes.face(poseStack, state.facing);
        obelisk(poseStack, collector, state.knotwork, state.glow, state.lightCoords);
        poseStack.popPose();
    }

    /// The obelisk standing on the pose's floor, facing +z: its stone, and its runes glowing by `glow` (0 to 1).
    static void obelisk(final PoseStack poseStack, final SubmitNodeCollector collector, final boolean knotwork,
                        final float glow, final int light) {
        // The stone is three stacked boxes, each narrower than the one below. The base is 0.8
        // blocks wide and runs up to 0.25. The shaft is 0.6 wide and runs up to 1.75. The cap is
        // 0.4 wide and tops out at 2.0.
        collector.submitCustomGeometry(poseStack, RenderType.entityCutout(STONE), (pose, out) -> {
            Shapes.box(pose, out, -0.4F, 0.0F, -0.4F, 0.4F, 0.25F, 0.4F, STONE_COLOR, light);
            Shapes.box(pose, out, -0.3F, 0.25F, -0.3F, 0.3F, 1.75F, 0.3F, STONE_COLOR, light);
            Shapes.box(pose, out, -0.2F, 1.75F, -0.2F, 0.2F, 2.0F, 0.2F, STONE_COLOR, light);
        });
        // The eyes render type draws the runes so their light doesn't depend on the world's light,
        // and they are given full brightness besides.
        collector.submitCustomGeometry(poseStack, RenderType.eyes(RUNES), (pose, out) -> {
            final int color = Shapes.alpha(RUNE_COLOR, glow);
            final int rows = knotwork ? 6 : 3;
            for (int row = 0; row < rows; row++) {
                // Rows are spaced evenly over 1.2 blocks, starting at 0.4. Plain runes sit at 0.4,
                // 0.8 and 1.2; knotwork runes sit every 0.2 from 0.4 to 1.4.
                final float y = 0.4F + row * 1.2F / rows;
                // In knotwork, every second row is wider (0.4 across instead of 0.24), which makes
                // the alternating band.
                final float half = knotwork && row % 2 == 1 ? 0.2F : 0.12F;
                // At z 0.301 the panel sits just in front of the shaft's face at 0.3, so the two
                // surfaces don't flicker against each other.
                Shapes.panel(pose, out, -half, y, half, y + 0.12F, 0.301F, color, LightTexture.FULL_BRIGHT);
            }
        });
    }

    /// What an obelisk is drawn from.
    public static final class State extends BlockEntityRenderState {
        /**
         * North is only the starting value until the first extraction.
         */
        Direction facing = Direction.NORTH;
        boolean knotwork;
        float glow;
    }
}
