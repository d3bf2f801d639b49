/*
 * Builds the ZPM and ring platform menus over container data filled by hand, opens their Strata
 * views as the client's screen, and reads the texts of a frame drawn after a tick. The ZPM test
 * then changes the data and checks that the next frame follows it. Each test clears the screen
 * when it ends. The last test checks that the player's preference turns Strata screens on and off.
 */
package com.valsalor.sgcraft.mod.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.client.strata.StrataViews;
import com.valsalor.sgcraft.mod.rings.RingPlatformMenu;
import com.valsalor.sgcraft.mod.zpm.ZpmMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.SimpleContainerData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.minecraft.StrataContainerScreen;

/// The Strata views of the mod's menus, opened over a menu on the stand-in client: they show what the menu's data
/// carries, read again each tick.
class ClientStrataViewTest {

    /// The game starts before any packet reaches it.
    private static final Minecraft MC = ClientGame.MC;

    /**
     * Clears the shown screen after each test, so the next test draws only its own screen.
     */
    @AfterEach
    void close() {
        MC.gui.setScreen(null);
    }

    /**
     * Ticks before drawing so the view reads the menu's data again, then draws with the pointer at
     * (0, 0) and keeps only the texts.
     */
    private static List<String> frame() {
        MC.tick();
        return ClientGame.draw(0, 0).texts();
    }

    @Test
    void theZpmViewShowsTheStoredEnergyAndLoadedCountItsMenuCarries() {
        // Four slots: three for the energy, 16 bits each, and the fourth for the ZPM count, all
        // filled by carry.
        final SimpleContainerData data = new SimpleContainerData(4);
        final ZpmMenu menu = new ZpmMenu(1, new Inventory(), new SimpleContainer(3), data);
        // 1,234,567 splits into 54919, 18 and 0, since 18 × 65536 + 54919 = 1,234,567.
        carry(data, 1_234_567L, 2);
        MC.gui.setScreen(StrataViews.zpm(menu, new Inventory(), SGBlocks.ZPM_HUB.getName()));
        assertInstanceOf(StrataContainerScreen.class, MC.gui.screen());
        final List<String> first = frame();
        assertTrue(first.containsAll(List.of("ZPM Hub", "1.2M stored", "2 ZPMs loaded")), "the energy and the count");
        assertFalse(first.contains("block.sgcraft.zpm_hub"), "the title in English, not its key");

        // Forty billion needs the third piece: it splits into 36864, 20527 and 9, because 9 × 2^32
        // + 20527 × 2^16 + 36864 = 40,000,000,000.
        carry(data, 40_000_000_000L, 1);
        final List<String> texts = frame();
        assertTrue(texts.containsAll(List.of("40000.0M stored", "1 ZPM loaded")) && !texts.contains("2 ZPMs loaded"),
                   "read again after a tick, all 48 bits of it");
    }

    /// What the server sends of a device's ZPMs: the energy in three 16-bit pieces, and the count.
    private static void carry(final SimpleContainerData data, final long stored, final int loaded) {
        // Each piece is masked to 16 bits after its shift, so it stays within 0 to 65535, and any
        // bits past the 48th are dropped.
        data.set(0, (int) (stored & 0xFFFF));
        data.set(1, (int) (stored >>> 16 & 0xFFFF));
        data.set(2, (int) (stored >>> 32 & 0xFFFF));
        data.set(3, loaded);
    }

    @Test
    void theRingPlatformViewShowsItsEnergyOnABar() {
        final SimpleContainerData data = new SimpleContainerData(2);
        // Slot 0 holds 1234 and slot 1 holds 50000; the view is expected to show them as 1234 /
        // 50.0k.
        data.set(0, 1234);
        data.set(1, 50000);
        final RingPlatformMenu menu = new RingPlatformMenu(1, new Inventory(), new SimpleContainer(1), data);
        MC.gui.setScreen(StrataViews.ringPlatform(menu, new Inventory(), Component.literal("Ring Platform")));
        assertTrue(frame().contains("1234 / 50.0k"));
    }

    @Test
    void menusOpenInStrataViewsUnlessThePlayerTurnedThemOff() throws Exception {
        // Flips the preference off and back on. The second call also leaves it on for the tests
        // that follow.
        StrataScreens.setPreferred(false);
        assertFalse(StrataScreens.enabled());
        StrataScreens.setPreferred(true);
        assertTrue(StrataScreens.enabled());
    }
}
