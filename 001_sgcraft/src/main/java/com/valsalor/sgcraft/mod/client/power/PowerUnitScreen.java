package com.valsalor.sgcraft.mod.client.power;

import com.valsalor.sgcraft.mod.client.MenuScreen;
import com.valsalor.sgcraft.mod.power.PowerUnitMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/// A power unit's plain screen: the battery it charges from, and the gate energy it holds.
public final class PowerUnitScreen extends MenuScreen<PowerUnitMenu> {

    public PowerUnitScreen(final PowerUnitMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title, "power_unit");
    }

    @Override
    protected void extractReadings(final GuiGraphicsExtractor graphics) {
        this.line(graphics, Component.literal("Battery"), 36, 39);
        // Stored and capacity are read from the menu each time the screen draws, so the gauge
        // shows the latest values it holds.
        this.energyGauge(graphics, this.menu.stored(), this.menu.capacity());
    }
}
