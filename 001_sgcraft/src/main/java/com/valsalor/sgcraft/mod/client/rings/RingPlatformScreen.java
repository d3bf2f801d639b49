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
        final int capacity = this.menu.capacity();
        this.line(graphics, Component.literal("Naquadah"), 8, 39);
        gauge(graphics, 104, 38, 64, 8, capacity <= 0 ? 0.0 : (double) this.menu.stored() / capacity, 0xFF3FA9F5);
        this.line(graphics, Component.literal(energy(this.menu.stored()) + " / " + energy(capacity)), 104, 50);
    }
}
