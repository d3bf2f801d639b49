package com.valsalor.sgcraft.mod.client.computer;

import com.valsalor.sgcraft.mod.block.ComputerDeskBlock;
import com.valsalor.sgcraft.mod.block.entity.DialingComputerBlockEntity;
import com.valsalor.sgcraft.mod.client.Shapes;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/// Draws a dialing computer's monitor, above its desk's middle: dark while it is off, lit while it runs, with a line
/// for each address in its history, and flashing red while its alarm sounds.
public final class DialingComputerRenderer
        implements BlockEntityRenderer<DialingComputerBlockEntity, DialingComputerRenderer.State> {

    private static final int SCREEN = 0xFF103848;
    private static final int LINE = 0xFF60D0E0;
    private static final int ALARM = 0xFFE02020;
    /// The monitor's glass, from the middle of the main block's floor, facing +z.
    private static final float LEFT = -0.45F;
    private static final float RIGHT = 0.45F;
    private static final float BOTTOM = 1.1F;
    private static final float TOP = 1.85F;
    private static final float FRONT = 0.32F;

    public DialingComputerRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final DialingComputerBlockEntity computer, final State state, final float partialTick,
                                   final Vec3 cameraPos) {
        BlockEntityRenderer.super.extractRenderState(computer, state, partialTick, cameraPos);
        state.facing = computer.getBlockState().getValue(ComputerDeskBlock.FACING);
        state.running = computer.running();
        state.lines = computer.history().size();
        state.alarm = computer.alarming() && computer.getLevel() != null && computer.getLevel().getGameTime() / 10 % 2 == 0;
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        if (!state.running) {
            return;
        }
        poseStack.pushPose();
        Shapes.face(poseStack, state.facing);
        collector.submitCustomGeometry(poseStack, RenderType.lightning(), (pose, out) -> {
            Shapes.panel(pose, out, LEFT, BOTTOM, RIGHT, TOP, FRONT, state.alarm ? ALARM : SCREEN,
                         LightTexture.FULL_BRIGHT);
            for (int i = 0; i < state.lines; i++) {
                final float y = TOP - 0.08F - i * 0.065F;
                final float width = (RIGHT - LEFT - 0.1F) * (0.5F + 0.05F * (i % 5));
                Shapes.panel(pose, out, LEFT + 0.05F, y - 0.03F, LEFT + 0.05F + width, y, FRONT + 0.001F, LINE,
                             LightTexture.FULL_BRIGHT);
            }
        });
        poseStack.popPose();
    }

    /// What a dialing computer is drawn from.
    public static final class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        boolean running;
        int lines;
        boolean alarm;
    }
}
