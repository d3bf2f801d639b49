package com.valsalor.sgcraft.mod.client.shield;

import com.valsalor.sgcraft.mod.client.MenuScreen;
import com.valsalor.sgcraft.mod.shield.CityShieldMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/// A city shield generator's plain screen: its ZPM, whether the shield is up, with a button to raise or lower it, and
/// how far its walls stand along each axis, with buttons to narrow and widen it.
public final class CityShieldScreen extends MenuScreen<CityShieldMenu> {

    /**
     * Axis order is X, Y, Z. An axis's index is what `menu.size` takes and what is added to
     * `SHRINK` and `GROW`.
     */
    static final String[] AXES = {"X", "Y", "Z"};

    public CityShieldScreen(final CityShieldMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title, "city_shield");
        // Both the label and the button's id read `active()` at the moment of use, so the press
        // always matches the state shown.
        this.button(8, 30, 60, () -> Component.literal(this.menu.active() ? "Lower" : "Raise"), () -> true,
                    () -> this.pressMenuButton(this.menu.active() ? CityShieldMenu.LOWER : CityShieldMenu.RAISE));
        for (int axis = 0; axis < AXES.length; axis++) {
            // Each axis has its own ids, `SHRINK + axis` and `GROW + axis`. They are copied to
            // finals for the lambdas.
            final int shrink = CityShieldMenu.SHRINK + axis;
            final int grow = CityShieldMenu.GROW + axis;
            this.button(128, 16 + axis * 21, 20, () -> Component.literal("-"), () -> true, () -> this.pressMenuButton(shrink));
            this.button(150, 16 + axis * 21, 20, () -> Component.literal("+"), () -> true, () -> this.pressMenuButton(grow));
        }
    }

    @Override
    protected void extractReadings(final GuiGraphicsExtractor graphics) {
        this.line(graphics, Component.literal(this.menu.active() ? "Shield up" : "Shield down"), 8, 56);
        for (int axis = 0; axis < AXES.length; axis++) {
            // Axis rows are 21 apart. Each size is written 6 below the top of its `-` and `+`
            // buttons.
            this.line(graphics, Component.literal(AXES[axis] + " " + this.menu.size(axis)), 102, 22 + axis * 21);
        }
    }
}
