package com.valsalor.sgcraft.mod.client.zpm;

import com.valsalor.sgcraft.mod.client.MenuScreen;
import com.valsalor.sgcraft.mod.zpm.ZpmMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/// A ZPM console's or hub's plain screen: its ZPM slots, how many charged ZPMs are loaded, and the energy they hold.
public final class ZpmScreen extends MenuScreen<ZpmMenu> {

    public ZpmScreen(final ZpmMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title, "zpm");
    }

    @Override
    protected void extractReadings(final GuiGraphicsExtractor graphics) {
        // The readings sit at y 60 and 70 of the screen.
        this.line(graphics, Component.literal(loaded(this.menu)), 8, 60);
        this.line(graphics, Component.literal(energy(this.menu.stored()) + " stored"), 8, 70);
    }

    /// How many charged ZPMs the menu's device holds, as players read it.
    public static String loaded(final ZpmMenu menu) {
        final int loaded = menu.loaded();
        // 0 reads "No charged ZPM", 1 reads "1 ZPM loaded", and 3 reads "3 ZPMs loaded".
        return loaded == 0 ? "No charged ZPM" : loaded == 1 ? "1 ZPM loaded" : loaded + " ZPMs loaded";
    }
}
