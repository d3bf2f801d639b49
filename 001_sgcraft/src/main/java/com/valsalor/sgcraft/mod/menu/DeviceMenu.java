package com.valsalor.sgcraft.mod.menu;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// A device's screen: the device's own slots first, then the player's inventory after them.
public abstract class DeviceMenu extends AbstractContainerMenu {

    protected DeviceMenu(final MenuType<?> type, final int id) {
        super(type, id);
    }

    /// Shift-click on slot `index` ([#quickMoveStack(Player, int)]): a stack in one of the device's first
    /// `deviceSlots` slots goes back into the inventory after them, filled from its end; a stack from the inventory
    /// goes where `intoDevice` moves it, which tells whether any of it moved. Returns the stack as it was when any
    /// moved, and the empty stack when none did.
    protected final ItemStack quickMove(final int index, final int deviceSlots, final Predicate<ItemStack> intoDevice) {
        final Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        final ItemStack stack = slot.getItem();
        // Moving changes `stack` in place, so the copy keeps the stack as it was for the return
        // value.
        final ItemStack before = stack.copy();
        // Slots from `deviceSlots` to the end are the inventory; `true` fills them from the last
        // slot backwards.
        final boolean moved = index < deviceSlots ? this.moveItemStackTo(stack, deviceSlots, this.slots.size(), true)
                : intoDevice.test(stack);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        // An emptied stack clears the slot; otherwise the shrunken stack is set again.
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }
}
