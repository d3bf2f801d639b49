package com.valsalor.sgcraft.mod.power;

import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.menu.DeviceMenu;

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

/// A battery charger's screen: its battery and naquadah slots above the player's inventory, and the energy it holds.
public final class BatteryChargerMenu extends DeviceMenu {

    public static final MenuType<BatteryChargerMenu> TYPE = new MenuType<>(BatteryChargerMenu::new, FeatureFlags.VANILLA_SET);

    private final Container items;
    private final ContainerData data;

    /// The client's menu, filled by what the server sends.
    public BatteryChargerMenu(final int id, final Inventory inventory) {
        // Two slots and two data values, matching the server's charger, so slot and data indices
        // line up: data 0 is stored energy, data 1 is capacity.
        this(id, inventory, new SimpleContainer(2), new SimpleContainerData(2));
    }

    public BatteryChargerMenu(final int id, final Inventory inventory, final Container items, final ContainerData data) {
        super(TYPE, id);
        this.items = items;
        this.data = data;
        // The charger's slots are added first, making them menu indices 0 (battery) and 1
        // (naquadah), ahead of the player's inventory.
        this.addSlot(new Slot(items, 0, 56, 35));
        this.addSlot(new Slot(items, 1, 104, 35));
        this.addStandardInventorySlots(inventory, 8, 84);
        this.addDataSlots(data);
    }

    /// The energy the charger holds, in whole units.
    public int stored() {
        return this.data.get(0);
    }

    /// The most cables fill it with.
    public int capacity() {
        return this.data.get(1);
    }

    /// Shift-click: a battery or naquadah into its slot, anything from the charger back into the inventory.
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        // The 2 matches the two charger slots added first. A battery goes only to slot 0 and
        // naquadah only to slot 1; any other item isn't moved in.
        return this.quickMove(index, 2, stack -> stack.is(SGItems.BATTERY) ? this.moveItemStackTo(stack, 0, 1, false)
                : stack.is(SGItems.NAQUADAH) && this.moveItemStackTo(stack, 1, 2, false));
    }

    @Override
    public boolean stillValid(final Player player) {
        // The server's container decides when the screen closes. The client's SimpleContainer
        // always reports itself valid.
        return this.items.stillValid(player);
    }
}
