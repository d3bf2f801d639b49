package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.menu.DeviceMenu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// A gate base's screen: its camouflage, one slot to each block of the ring's bottom row, above the player's
/// inventory.
public final class GateBaseMenu extends DeviceMenu {

    public static final MenuType<GateBaseMenu> TYPE = new MenuType<>(GateBaseMenu::new, FeatureFlags.VANILLA_SET);

    private final Container camouflage;

    /// The client's menu, filled by what the server sends.
    public GateBaseMenu(final int id, final Inventory inventory) {
        // The client's container must be as large as the server's, since the server's contents
        // reach the client's slots by index.
        this(id, inventory, new StargateBaseBlockEntity.Camouflage(null));
    }

    public GateBaseMenu(final int id, final Inventory inventory, final Container camouflage) {
        super(TYPE, id);
        this.camouflage = camouflage;
        for (int slot = 0; slot < camouflage.getContainerSize(); slot++) {
            // The camouflage slots come first, at indices 0 to size - 1, and the inventory
            // follows; quickMoveStack counts on that order. They sit 18 pixels apart from x = 44,
            // so slot 2 is at x = 80.
            this.addSlot(new Slot(camouflage, slot, 44 + slot * 18, 35));
        }
        this.addStandardInventorySlots(inventory, 8, 84);
    }

    /// Shift-click: a block into the first free camouflage slot that takes it, camouflage back into the inventory.
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        final int camouflage = this.camouflage.getContainerSize();
        // Slot 0 stands for every camouflage slot: a stack it refuses goes to none of them.
        return this.quickMove(index, camouflage,
                              stack -> this.camouflage.canPlaceItem(0, stack) && this.moveItemStackTo(stack, 0, camouflage, false));
    }

    @Override
    public boolean stillValid(final Player player) {
        // The menu stays open only while the camouflage container allows this player.
        return this.camouflage.stillValid(player);
    }
}
