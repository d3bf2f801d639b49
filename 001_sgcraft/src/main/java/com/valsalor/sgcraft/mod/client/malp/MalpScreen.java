/*
 * Reads the MALP menu's synced data slots each frame and draws them as text and a gauge. Each
 * reading is a plain integer slot, except energy and capacity, which are each rebuilt from two
 * 16-bit slots by `wide`.
 */
package com.valsalor.sgcraft.mod.client.malp;

import com.valsalor.sgcraft.mod.client.MenuScreen;
import com.valsalor.sgcraft.mod.malp.MalpMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;

/// The battery of a MALP or a tablet: its charge, the energy it holds, whether the device needs power and has it,
/// and what it draws while in use.
public final class MalpScreen extends MenuScreen<MalpMenu> {

    public MalpScreen(final MalpMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title, "malp");
    }

    @Override
    protected void extractReadings(final GuiGraphicsExtractor graphics) {
        final ContainerData data = this.menu.data();
        // With no battery there is no charge to show, so a single line takes the place of the
        // gauge, the percentage and the energy figures.
        if (data.get(MalpMenu.HAS_BATTERY) == 0) {
            this.line(graphics, Component.literal("No battery"), 104, 39);
        } else {
            // The percentage slot runs from 0 to 100, and dividing by 100 gives the gauge its 0 to
            // 1 fill: 40 fills 0.4 of its 64 pixels.
            gauge(graphics, 104, 38, 64, 8, data.get(MalpMenu.PERCENT) / 100.0, 0xFF5FD35F);
            this.line(graphics, Component.literal(data.get(MalpMenu.PERCENT) + "%"), 104, 50);
            // Energy held and capacity are each too wide for one slot, so both are rebuilt from
            // their low and high halves before formatting.
            this.line(graphics, Component.literal(energy(wide(data, MalpMenu.ENERGY_LOW, MalpMenu.ENERGY_HIGH)) + " / "
                    + energy(wide(data, MalpMenu.CAPACITY_LOW, MalpMenu.CAPACITY_HIGH))), 104, 60);
        }
        final String device = data.get(MalpMenu.TABLET) == 1 ? "Tablet" : "MALP";
        // If power isn't required, the POWERED slot is never read; otherwise a POWERED value of
        // exactly 1 means powered, and any other value means without power.
        final String power = data.get(MalpMenu.POWER_REQUIRED) == 0 ? device + " runs without power"
                : data.get(MalpMenu.POWERED) == 1 ? device + " powered" : device + " without power";
        this.line(graphics, Component.literal(power), 8, 20);
        // The drain slot is in tenths: a value of 25 reads "Draws 2.5 a tick".
        this.line(graphics, Component.literal("Draws " + data.get(MalpMenu.DRAIN) / 10.0 + " a tick"), 8, 60);
    }

    /// A number sent as two 16-bit halves.
    static long wide(final ContainerData data, final int low, final int high) {
        // Each half is masked to its low 16 bits, so a half that arrives negative can't spill into
        // the high bits. High 1 and low -1 (0xFFFF) give 65536 + 65535 = 131071.
        return (long) (data.get(high) & 0xFFFF) << 16 | data.get(low) & 0xFFFF;
    }
}
