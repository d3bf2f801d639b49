package com.valsalor.sgcraft.mod.rings;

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

/// A ring platform's screen: its naquadah slot above the player's inventory, and the energy it holds.
public final class RingPlatformMenu extends AbstractContainerMenu {

    public static final MenuType<RingPlatformMenu> TYPE = new MenuType<>(RingPlatformMenu::new, FeatureFlags.VANILLA_SET);

    private final Container fuel;
    private final ContainerData data;

    /// The client's menu, filled by what the server sends.
    public RingPlatformMenu(final int id, final Inventory inventory) {
        this(id, inventory, new SimpleContainer(1), new SimpleContainerData(2));
    }

    public RingPlatformMenu(final int id, final Inventory inventory, final Container fuel, final ContainerData data) {
        super(TYPE, id);
        this.fuel = fuel;
        this.data = data;
        this.addSlot(new Slot(fuel, 0, 80, 35));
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

    /// The energy the platform holds, in whole units.
    public int stored() {
        return this.data.get(0);
    }

    /// The most the platform holds.
    public int capacity() {
        return this.data.get(1);
    }

    /// Shift-click: naquadah into the platform, anything from the platform back into the inventory.
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        final Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        final ItemStack stack = slot.getItem();
        final ItemStack before = stack.copy();
        final boolean moved = index == 0 ? this.moveItemStackTo(stack, 1, this.slots.size(), true)
                : stack.is(SGItems.NAQUADAH) && this.moveItemStackTo(stack, 0, 1, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }

    @Override
    public boolean stillValid(final Player player) {
        return this.fuel.stillValid(player);
    }
}
