package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// A gate base's screen: its camouflage, one slot to each block of the ring's bottom row, above the player's
/// inventory.
public final class GateBaseMenu extends AbstractContainerMenu {

    public static final MenuType<GateBaseMenu> TYPE = new MenuType<>(GateBaseMenu::new, FeatureFlags.VANILLA_SET);

    private final Container camouflage;

    /// The client's menu, filled by what the server sends.
    public GateBaseMenu(final int id, final Inventory inventory) {
        this(id, inventory, new StargateBaseBlockEntity.Camouflage(null));
    }

    public GateBaseMenu(final int id, final Inventory inventory, final Container camouflage) {
        super(TYPE, id);
        this.camouflage = camouflage;
        for (int slot = 0; slot < camouflage.getContainerSize(); slot++) {
            this.addSlot(new Slot(camouflage, slot, 44 + slot * 18, 35));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
    }

    /// Shift-click: a block into the first free camouflage slot that takes it, camouflage back into the inventory.
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        final Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        final int camouflage = this.camouflage.getContainerSize();
        final ItemStack stack = slot.getItem();
        final ItemStack before = stack.copy();
        final boolean moved = index < camouflage ? this.moveItemStackTo(stack, camouflage, this.slots.size(), true)
                : this.camouflage.canPlaceItem(0, stack) && this.moveItemStackTo(stack, 0, camouflage, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }

    @Override
    public boolean stillValid(final Player player) {
        return this.camouflage.stillValid(player);
    }
}
