/*
 * Shows a generator's menu as one toggle button and two readings, each read from the menu every
 * time it is drawn. Pressing the button sends NaquadahGeneratorMenu.SWITCH as a menu button press.
 */
package com.valsalor.sgcraft.mod.client.generator;

import com.valsalor.sgcraft.mod.client.MenuScreen;
import com.valsalor.sgcraft.mod.generator.NaquadahGeneratorMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/// A naquadah generator's plain screen: its fuel, the energy it stores, and its switch.
public final class GeneratorScreen extends MenuScreen<NaquadahGeneratorMenu> {

    public GeneratorScreen(final NaquadahGeneratorMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title, "naquadah_generator");
        // The label supplier runs on every draw, so it flips with the menu's state. The
        // always-true check keeps the button pressable.
        this.button(8, 30, 60, () -> Component.literal(this.menu.on() ? "Turn off" : "Turn on"), () -> true,
                    () -> this.pressMenuButton(NaquadahGeneratorMenu.SWITCH));
    }

    @Override
    protected void extractReadings(final GuiGraphicsExtractor graphics) {
        this.line(graphics, Component.literal(this.menu.on() ? "Running" : "Off"), 8, 56);
        // The gauge takes both stored energy and capacity from the menu.
        this.energyGauge(graphics, this.menu.stored(), this.menu.capacity());
    }
}
