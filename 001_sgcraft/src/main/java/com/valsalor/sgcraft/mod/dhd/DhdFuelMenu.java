package com.valsalor.sgcraft.mod.dhd;

import com.valsalor.sgcraft.mod.item.SGItems;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// A DHD's fuel slot, taking naquadah alone, above the player's inventory.
public final class DhdFuelMenu extends AbstractContainerMenu {

    public static final MenuType<DhdFuelMenu> TYPE = new MenuType<>(DhdFuelMenu::new, FeatureFlags.VANILLA_SET);

    private static final int PLAYER_SLOTS = 36;

    private final Container fuel;

    /// The client's menu, whose slot the server fills.
    public DhdFuelMenu(final int id, final Inventory inventory) {
        this(id, inventory, new SimpleContainer(1));
    }

    /// The server's menu on a DHD's fuel.
    public DhdFuelMenu(final int id, final Inventory inventory, final Container fuel) {
        super(TYPE, id);
        this.fuel = fuel;
        this.addSlot(new Slot(fuel, 0, 80, 35) {
            @Override
            public boolean mayPlace(final ItemStack stack) {
                return stack.is(SGItems.NAQUADAH);
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
    }

    /// Shift-clicking moves naquadah into the fuel slot, and fuel back to the inventory.
    public ItemStack quickMoveStack(final Player player, final int index) {
        final Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        final ItemStack stack = slot.getItem();
        final ItemStack before = stack.copy();
        final boolean moved = index == 0 ? this.moveItemStackTo(stack, 1, 1 + PLAYER_SLOTS, true)
                : stack.is(SGItems.NAQUADAH) && this.moveItemStackTo(stack, 0, 1, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }

    public boolean stillValid(final Player player) {
        return this.fuel.stillValid(player);
    }
}
