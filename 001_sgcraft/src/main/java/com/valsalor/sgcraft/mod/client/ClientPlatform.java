package com.valsalor.sgcraft.mod.client;

import java.util.ServiceLoader;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/// What the mod's client needs from its loader: a way to the server, and the loader's ways to submit what the mod
/// draws. The loader's implementation is found as a service
/// (`META-INF/services/com.valsalor.sgcraft.mod.client.ClientPlatform`) when the client sets up, unless one was
/// installed first.
public interface ClientPlatform {

    /// @throws IllegalStateException when no implementation is installed or found
    static ClientPlatform get() {
        synchronized (ClientPlatforms.class) {
            if (ClientPlatforms.installed == null) {
                ClientPlatforms.installed = ServiceLoader.load(ClientPlatform.class, ClientPlatform.class.getClassLoader())
                        .findFirst().orElseThrow(() -> new IllegalStateException("No SGCraft client platform is installed"));
            }
            return ClientPlatforms.installed;
        }
    }

    /// Puts `platform` in place of any found or installed before.
    static void install(final ClientPlatform platform) {
        synchronized (ClientPlatforms.class) {
            ClientPlatforms.installed = platform;
        }
    }

    /// Submits the node to be drawn with the frame's solid geometry.
    void submitSolid(SubmitNodeCollector collector, SubmitNode node);

    void sendToServer(CustomPacketPayload payload);

    /// Submits a picture drawn by its own renderer, its state made for the clip the GUI draws in (null for none).
    void submitPictureInPicture(GuiGraphicsExtractor graphics,
                                Function<@Nullable ScreenRectangle, PictureInPictureRenderState> state);
}
