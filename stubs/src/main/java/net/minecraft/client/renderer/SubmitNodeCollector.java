// Stand-in for Minecraft's SubmitNodeCollector (not the real game): only the members the project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.neoforged.neoforge.client.submit.RenderPhaseKey;

/** Takes what renderers submit in a frame, to be drawn once all is submitted. */
public interface SubmitNodeCollector {

    /** A model part in the pose, at the light, tinted by the colour. */
    void submitModelPart(ModelPart part, PoseStack poseStack, RenderType type, int light, int color);

    /** A model in the pose, posed from the state when the frame draws it, at the light, tinted by the colour. */
    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType type, int light, int color);

    /** Geometry the renderer writes itself when the frame draws it. */
    void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer);

    /** A node for the render phase, drawn by its feature's renderer (NeoForge). */
    void submitSpecial(RenderPhaseKey phase, SubmitNode node);

    /** Writes geometry in the pose it was submitted with. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
