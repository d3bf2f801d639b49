/*
 * Draws naquadah generator blocks in the world, and through the static generator method their
 * items as well. Each frame, extractRenderState copies the mark and a glow level from the block
 * entity into State, and submit passes that state to generator. generator emits two geometry
 * batches: the textured cutout casing, and a translucent lightning-type core. The glow sets both
 * the core's alpha and whether the core ignores world light.
 */
package com.valsalor.sgcraft.mod.client.generator;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.client.Shapes;
import com.valsalor.sgcraft.mod.generator.GeneratorMark;
import com.valsalor.sgcraft.mod.generator.NaquadahGeneratorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/// Draws a naquadah generator: its casing, a second ring on a mark two, and its core, glowing green as brightly as
/// it is full while it runs and dark while it is off.
public final class GeneratorRenderer implements BlockEntityRenderer<NaquadahGeneratorBlockEntity, GeneratorRenderer.State> {

    private static final Identifier CASING = SGCraft.id("textures/block/naquadah_generator.png");
    private static final int METAL = 0xFF8A8F96;
    private static final int CORE = 0x40FF60;

    public GeneratorRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final NaquadahGeneratorBlockEntity generator, final State state, final float partialTick,
                                   final Vec3 cameraPos) {
        // The super call fills lightCoords and the other base fields that submit reads later.
        BlockEntityRenderer.super.extractRenderState(generator, state, partialTick, cameraPos);
        state.markTwo = generator.mark() == GeneratorMark.TWO;
        // 0.7F multiplies first, so the division is done in floats. Running at half capacity gives
        // 0.3 + 0.7 × 0.5 = 0.65, and running while empty still gives 0.3, so a running core is
        // never dark. A generator that is off gets 0.
        state.glow = generator.on() ? 0.3F + 0.7F * generator.stored() / generator.mark().capacity() : 0.0F;
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        generator(poseStack, collector, state.markTwo, state.glow, state.lightCoords);
    }

    /// A generator filling the block at the pose: its casing, and its core glowing by `glow` (0 to 1).
    static void generator(final PoseStack poseStack, final SubmitNodeCollector collector, final boolean markTwo,
                          final float glow, final int light) {
        // The casing is a base slab from 0 to 0.2 and a top slab from 0.8 to 1, joined by four
        // 0.15-wide corner posts, so the sides stay open around the core.
        collector.submitCustomGeometry(poseStack, RenderType.entityCutout(CASING), (pose, out) -> {
            Shapes.box(pose, out, 0.0F, 0.0F, 0.0F, 1.0F, 0.2F, 1.0F, METAL, light);
            Shapes.box(pose, out, 0.0F, 0.8F, 0.0F, 1.0F, 1.0F, 1.0F, METAL, light);
            // x and z each take 0 or 0.85, which gives the four corners. A far post runs from 0.85
            // to 1.0.
            for (final float x : new float[]{0.0F, 0.85F}) {
                for (final float z : new float[]{0.0F, 0.85F}) {
                    Shapes.box(pose, out, x, 0.2F, z, x + 0.15F, 0.8F, z + 0.15F, METAL, light);
                }
            }
            if (markTwo) {
                // The mark two ring is a solid band from 0.45 to 0.55 high, inset 0.1 from every
                // side.
                Shapes.box(pose, out, 0.1F, 0.45F, 0.1F, 0.9F, 0.55F, 0.9F, METAL, light);
            }
        });
        // The core is a 0.4-wide column between the slabs. Its alpha factor runs from 0.25 at glow
        // 0 to 1.0 at glow 1; for example, glow 0.65 gives 0.7375. Any glow above zero lights it
        // full bright, and zero uses the block's own light.
        collector.submitCustomGeometry(poseStack, RenderType.lightning(), (pose, out) ->
                Shapes.box(pose, out, 0.3F, 0.2F, 0.3F, 0.7F, 0.8F, 0.7F, Shapes.alpha(CORE, 0.25F + 0.75F * glow),
                           glow > 0.0F ? LightTexture.FULL_BRIGHT : light));
    }

    /// What a generator is drawn from.
    public static final class State extends BlockEntityRenderState {
        /**
         * Written in extractRenderState and read in submit. glow lies between 0 and 1.
         */
        boolean markTwo;
        float glow;
    }
}
