/*
 * Runs the settings screen on the shared client held by ClientGame, with no server in this
 * process. It puts a local player in a fresh overworld client level, opens the screen, clicks one
 * flag row twice, and compares the two settings changes that ClientGame.PLATFORM recorded.
 */
package com.valsalor.sgcraft.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.client.settings.SettingsScreen;
import com.valsalor.sgcraft.mod.settings.SettingsCatalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/// The mod's settings screen on a client joined to another's server, whose settings it can't read.
class SettingsScreenTest {

    /**
     * Every test shares this one client, so whatever a test sets on it carries over to the next
     * test unless it is cleared.
     */
    private static final Minecraft MC = ClientGame.MC;

    /**
     * Clears the open screen and the player after each test so that the next test starts with
     * neither.
     */
    @AfterEach
    void leave() {
        MC.gui.setScreen(null);
        MC.player = null;
    }

    @Test
    void aFlagClickedTwiceAsksForOneValueThenTheOther() {
        // This precondition requires that no server is current. With one running, the screen might
        // read its settings, and the test would no longer cover the client that can't read them.
        assertTrue(SGServer.current().isEmpty());
        MC.player = new LocalPlayer(new ClientLevel(Level.OVERWORLD), MC.getGameProfile());
        MC.gui.setScreen(new SettingsScreen(null));
        final List<SettingsCatalog.Setting> settings = new ArrayList<>();
        SettingsCatalog.all().forEach(settings::add);
        // The row is the flag's index in SettingsCatalog.all(), which assumes the screen lists the
        // settings in that same order.
        final int row = settings.indexOf(settings.stream().filter(setting -> setting.kind() == SettingsCatalog.Kind.FLAG)
                                                 .findFirst().orElseThrow());
        // Rows are taken as 12 pixels tall starting at y 40, and the +6 aims at a row's middle.
        // For example, row 2 gives a click at y 40 + 24 + 6 = 70.
        ClientGame.click(20, 40 + row * 12 + 6);
        final SettingsCatalog.Change first = ClientGame.PLATFORM.last(SettingsCatalog.Change.class);
        ClientGame.click(20, 40 + row * 12 + 6);
        final SettingsCatalog.Change second = ClientGame.PLATFORM.last(SettingsCatalog.Change.class);
        assertEquals(settings.get(row).key(), second.key());
        // Nothing could be read from the server, so the first click asks for one value and the
        // second for the other one. The two changes name the same key but carry different values.
        assertNotEquals(first.value(), second.value());
    }
}
