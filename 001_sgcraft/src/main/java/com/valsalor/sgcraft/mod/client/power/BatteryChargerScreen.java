/*
 * Shows the charger's labels and its stored energy out of its capacity, both read from the menu on
 * every frame.
 */
package com.valsalor.sgcraft.mod.client.power;

import com.valsalor.sgcraft.mod.client.MenuScreen;
import com.valsalor.sgcraft.mod.power.BatteryChargerMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/// A battery charger's plain screen: the battery it charges and the naquadah it burns, and the energy it holds.
public final class BatteryChargerScreen extends MenuScreen<BatteryChargerMenu> {

    public BatteryChargerScreen(final BatteryChargerMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title, "battery_charger");
    }

    @Override
    protected void extractReadings(final GuiGraphicsExtractor graphics) {
        this.line(graphics, Component.literal("Battery"), 48, 24);
        this.line(graphics, Component.literal("Naquadah"), 96, 24);
        final int capacity = this.menu.capacity();
        // A capacity of zero or less draws an empty gauge rather than dividing by it. Otherwise
        // the fill is stored over capacity: 250 of 1000 fills a quarter of the 64 pixels.
        gauge(graphics, 56, 60, 64, 6, capacity <= 0 ? 0.0 : (double) this.menu.stored() / capacity, 0xFF3FA9F5);
        this.line(graphics, Component.literal(energy(this.menu.stored()) + " / " + energy(capacity)), 56, 68);
    }
}
