package com.valsalor.sgcraft.mod.power;

import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.menu.DeviceMenu;

import java.util.function.DoubleSupplier;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// A power unit's screen: the slot of the battery it charges above the player's inventory, and the energy it holds.
public final class PowerUnitMenu extends DeviceMenu {

    public static final MenuType<PowerUnitMenu> TYPE = new MenuType<>(PowerUnitMenu::new, FeatureFlags.VANILLA_SET);

    private final Container battery;
    private final ContainerData data;

    /// The client's menu, filled by what the server sends.
    public PowerUnitMenu(final int id, final Inventory inventory) {
        // One slot and two data values, matching the server's unit, so indices line up: data 0 is
        // stored energy, data 1 is capacity.
        this(id, inventory, new SimpleContainer(1), new SimpleContainerData(2));
    }

    public PowerUnitMenu(final int id, final Inventory inventory, final Container battery, final ContainerData data) {
        super(TYPE, id);
        this.battery = battery;
        this.data = data;
        // The battery slot is added first, making it menu index 0, ahead of the player's
        // inventory.
        this.addSlot(new Slot(battery, 0, 80, 35));
        this.addStandardInventorySlots(inventory, 8, 84);
        this.addDataSlots(data);
    }

    /// The synced values of a device's screen: the gate energy it holds, and the most it holds, in whole units.
    public static ContainerData data(final DoubleSupplier stored, final double capacity) {
        return new ContainerData() {
            @Override
            public int get(final int index) {
                // Floored to whole units, so 99.9 shows as 99. Any index other than 0 reads the
                // capacity.
                return (int) Math.min(Integer.MAX_VALUE, Math.floor(index == 0 ? stored.getAsDouble() : capacity));
            }

            @Override
            public void set(final int index, final int value) {
            }

            @Override
            public int getCount() {
                // Must stay 2 to match the client's SimpleContainerData(2).
                return 2;
            }
        };
    }

    /// The energy the unit holds, in whole units.
    public int stored() {
        return this.data.get(0);
    }

    /// The most the unit holds.
    public int capacity() {
        return this.data.get(1);
    }

    /// Shift-click: a battery into the unit, anything from the unit back into the inventory.
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        // The 1 matches the single unit slot added first. Only a battery moves in; other items
        // stay where they are.
        return this.quickMove(index, 1, stack -> stack.is(SGItems.BATTERY) && this.moveItemStackTo(stack, 0, 1, false));
    }

    @Override
    public boolean stillValid(final Player player) {
        // The server's container decides when the screen closes. The client's SimpleContainer
        // always reports itself valid.
        return this.battery.stillValid(player);
    }
}
