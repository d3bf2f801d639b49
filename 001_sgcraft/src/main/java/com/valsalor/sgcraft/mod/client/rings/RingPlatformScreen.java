package com.valsalor.sgcraft.mod.client.rings;

import com.valsalor.sgcraft.mod.client.MenuScreen;
import com.valsalor.sgcraft.mod.rings.RingPlatformMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/// A ring platform's plain screen: its naquadah slot and the energy it holds for the next transport.
public final class RingPlatformScreen extends MenuScreen<RingPlatformMenu> {

    public RingPlatformScreen(final RingPlatformMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title, "ring_platform");
    }

    @Override
    protected void extractReadings(final GuiGraphicsExtractor graphics) {
        // The label sits at height 39, the same height the Strata view gives its naquadah label,
        // so both screens line up.
        this.line(graphics, Component.literal("Naquadah"), 30, 39);
        // The gauge reads the menu again on every frame, so it follows what the platform holds
        // against its capacity.
        this.energyGauge(graphics, this.menu.stored(), this.menu.capacity());
    }
}
