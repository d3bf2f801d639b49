package com.valsalor.sgcraft.mod.client.dhd;

import com.valsalor.sgcraft.mod.client.MenuScreen;
import com.valsalor.sgcraft.mod.dhd.DhdFuelMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/// A DHD's fuel: the naquadah in its slot, which it burns for the gate's energy when the gate runs short.
public final class DhdFuelScreen extends MenuScreen<DhdFuelMenu> {

    public DhdFuelScreen(final DhdFuelMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title, "dhd_fuel");
    }

    @Override
    protected void extractReadings(final GuiGraphicsExtractor graphics) {
        // Slot 0 is the fuel slot, so the count is of one stack at most.
        final ItemStack fuel = this.menu.getSlot(0).getItem();
        this.line(graphics, Component.literal("Fuel"), 48, 39);
        // Same row as the label, set right at x 104.
        this.line(graphics, Component.literal(fuel.isEmpty() ? "Empty" : fuel.getCount() + " naquadah"), 104, 39);
    }
}
