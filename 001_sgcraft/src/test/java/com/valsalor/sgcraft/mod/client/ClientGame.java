package com.valsalor.sgcraft.mod.client;

import com.valsalor.sgcraft.mod.TestPlatform;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;

import org.renvebex.strata.neoforge.StrataNeoForge;
import com.mojang.blaze3d.platform.InputConstants;

/// The game client for the client tests, started once a run: the stand-in game with the strata mod loaded as the
/// loader loads it, the mod's settings in a folder of the tests', and a client platform that keeps what the mod
/// sends the server.
final class ClientGame {

    static final Minecraft MC;
    static final Sent PLATFORM = new Sent();

    static {
        MC = Minecraft.create(new File("target/run"));
        // Strata and sgcraft are marked loaded before StrataNeoForge is built, as the loader would
        // report them.
        ModList.get().setLoaded(List.of("strata", "sgcraft"));
        new StrataNeoForge();
        // This is the same folder ToolScreenTest hands its GateTestWorld, so both read one set of
        // settings.
        TestPlatform.install(Path.of("target/run/config"));
        ClientPlatform.install(PLATFORM);
    }

    private ClientGame() {
    }

    /// Draws a frame of the screen shown, the pointer at (x, y).
    static GuiGraphicsExtractor draw(final int x, final int y) {
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(MC);
        MC.gui.screen().extractRenderState(graphics, x, y, 0.0F);
        return graphics;
    }

    /// A left click at (x, y) on the screen shown.
    static void click(final double x, final double y) {
        // The pointer moves before the press, as a real one would. After the release a game tick
        // runs, so what the click sets off shows in the next frame.
        final MouseButtonEvent event = new MouseButtonEvent(x, y, InputConstants.MOUSE_BUTTON_LEFT, 0);
        MC.gui.screen().mouseMoved(x, y);
        MC.gui.screen().mouseClicked(event, false);
        MC.gui.screen().mouseReleased(event);
        MC.tick();
    }

    /// Keeps what the mod sends the server; shows pictures as the game's GUI takes them.
    static final class Sent implements ClientPlatform {

        /**
         * Never cleared, so it spans tests: they read the newest payload or compare sizes before
         * and after, never expecting it empty.
         */
        final List<CustomPacketPayload> payloads = new ArrayList<>();

        @Override
        public void submitSolid(final SubmitNodeCollector collector, final SubmitNode node) {
            collector.submitSpecial(RenderPhaseKeys.SOLID, node);
        }

        @Override
        public void sendToServer(final CustomPacketPayload payload) {
            this.payloads.add(payload);
        }

        @Override
        public void submitPictureInPicture(final GuiGraphicsExtractor graphics,
                                           final Function<ScreenRectangle, PictureInPictureRenderState> state) {
            // The picture is bounded by the scissor rectangle in force when it is submitted.
            graphics.submitPictureInPictureRenderState(state.apply(graphics.peekScissorStack()));
        }

        <T> T last(final Class<T> type) {
            // Casts the newest payload. It throws NoSuchElementException if nothing was sent and
            // ClassCastException if the newest is of another type.
            return type.cast(this.payloads.getLast());
        }
    }
}
