package com.valsalor.sgcraft.mod.power;

import com.valsalor.sgcraft.mod.item.SGItems;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// A battery charger's screen: its battery and naquadah slots above the player's inventory, and the energy it holds.
public final class BatteryChargerMenu extends AbstractContainerMenu {

    public static final MenuType<BatteryChargerMenu> TYPE = new MenuType<>(BatteryChargerMenu::new, FeatureFlags.VANILLA_SET);

    private final Container items;
    private final ContainerData data;

    /// The client's menu, filled by what the server sends.
    public BatteryChargerMenu(final int id, final Inventory inventory) {
        this(id, inventory, new SimpleContainer(2), new SimpleContainerData(2));
    }

    public BatteryChargerMenu(final int id, final Inventory inventory, final Container items, final ContainerData data) {
        super(TYPE, id);
        this.items = items;
        this.data = data;
        this.addSlot(new Slot(items, 0, 56, 35));
        this.addSlot(new Slot(items, 1, 104, 35));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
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
        final Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        final ItemStack stack = slot.getItem();
        final ItemStack before = stack.copy();
        final boolean moved = index < 2 ? this.moveItemStackTo(stack, 2, this.slots.size(), true)
                : stack.is(SGItems.BATTERY) ? this.moveItemStackTo(stack, 0, 1, false)
                : stack.is(SGItems.NAQUADAH) && this.moveItemStackTo(stack, 1, 2, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }

    @Override
    public boolean stillValid(final Player player) {
        return this.items.stillValid(player);
    }
}
