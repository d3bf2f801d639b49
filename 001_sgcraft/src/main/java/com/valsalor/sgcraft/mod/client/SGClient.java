package com.valsalor.sgcraft.mod.client;

import com.valsalor.sgcraft.mod.client.computer.DialingComputerScreen;
import com.valsalor.sgcraft.mod.client.jumper.JumperKeys;
import com.valsalor.sgcraft.mod.client.view.RemoteViewWorlds;
import com.valsalor.sgcraft.mod.settings.SharedSettings;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/// The mod's client: set up once when the client starts, ticked with it, and cleared of all a server told it when
/// it leaves that server.
public final class SGClient {

    private SGClient() {
    }

    /// Finds the loader's [ClientPlatform] and starts ticking the client's parts.
    public static void init() {
        ClientPlatform.get();
        NeoForge.EVENT_BUS.addListener((final ClientTickEvent.Post event) -> tick(Minecraft.getInstance()));
    }

    /// Once a client tick: the jumper's keys.
    private static void tick(final Minecraft minecraft) {
        JumperKeys.tick(minecraft);
    }

    /// Forgets what the server said: its settings, the remote views it showed, and the computer screen it opened.
    public static void disconnected() {
        SharedSettings.forget();
        RemoteViewWorlds.clear();
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.gui.screen() instanceof DialingComputerScreen) {
            minecraft.gui.setScreen(null);
        }
    }
}
