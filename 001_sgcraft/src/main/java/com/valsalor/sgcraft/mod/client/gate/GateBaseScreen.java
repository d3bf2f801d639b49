package com.valsalor.sgcraft.mod.client.gate;

import com.valsalor.sgcraft.mod.client.MenuScreen;
import com.valsalor.sgcraft.mod.gate.GateBaseMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/// A gate base's camouflage: one slot for each block of the ring's bottom row, left to right as the gate faces.
public final class GateBaseScreen extends MenuScreen<GateBaseMenu> {

    public GateBaseScreen(final GateBaseMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title, "gate_base");
    }

    @Override
    protected void extractReadings(final GuiGraphicsExtractor graphics) {
        int covered = 0;
        // The last 36 slots of the menu are not counted; every slot before them is a camouflage
        // slot.
        for (int slot = 0; slot < this.menu.slots.size() - 36; slot++) {
            covered += this.menu.getSlot(slot).hasItem() ? 1 : 0;
        }
        this.line(graphics, Component.literal("Camouflage"), 44, 24);
        this.line(graphics, Component.literal(covered + " of " + (this.menu.slots.size() - 36) + " covered"), 44, 56);
    }
}
