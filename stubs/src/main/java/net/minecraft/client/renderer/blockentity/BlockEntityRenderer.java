// Stand-in for Minecraft's BlockEntityRenderer (not the real game): only the members the project calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a kind of block entity: each frame the game makes a state, has the renderer fill it from the block entity,
 * then submit what it draws, in a pose at the block's corner.
 */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {

    S createRenderState();

    /** Takes the block's position and state; renderers add their own. */
    default void extractRenderState(final T blockEntity, final S state, final float partialTick, final Vec3 cameraPos) {
        // Leaves lightCoords as it was; the game also reads the block's light.
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
    }

    void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera);

    /** Whether it is drawn even while its block is out of view. */
    default boolean shouldRenderOffScreen() {
        return false;
    }

    /** How far away, in blocks, it is still drawn. */
    default int getViewDistance() {
        return 64;
    }
}
