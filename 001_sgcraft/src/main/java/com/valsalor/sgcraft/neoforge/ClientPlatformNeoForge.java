package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.client.ClientPlatform;

import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;

import org.jspecify.annotations.Nullable;

/// NeoForge implementation of [ClientPlatform]: submits nodes in the solid render phase, sends
/// packets to the server and submits picture-in-picture render states.
public final class ClientPlatformNeoForge implements ClientPlatform {

    @Override
    public void submitSolid(final SubmitNodeCollector collector, final SubmitNode node) {
        // Nodes go into the solid render phase.
        collector.submitSpecial(RenderPhaseKeys.SOLID, node);
    }

    @Override
    public void sendToServer(final CustomPacketPayload payload) {
        // Sends from the client to the server.
        ClientPacketDistributor.sendToServer(payload);
    }

    @Override
    public void submitPictureInPicture(final GuiGraphicsExtractor graphics, final Function<@Nullable ScreenRectangle, PictureInPictureRenderState> state) {
        // the state is built against the current scissor area, if any
        graphics.submitPictureInPictureRenderState(state.apply(graphics.peekScissorStack()));
    }
}
