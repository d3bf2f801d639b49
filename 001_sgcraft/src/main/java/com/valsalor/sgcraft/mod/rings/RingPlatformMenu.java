package com.valsalor.sgcraft.mod.rings;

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

/// A ring platform's screen: its naquadah slot above the player's inventory, and the energy it holds.
public final class RingPlatformMenu extends DeviceMenu {

    /**
     * Built from the client constructor; the server opens the menu with the platform's own
     * container and data.
     */
    public static final MenuType<RingPlatformMenu> TYPE = new MenuType<>(RingPlatformMenu::new, FeatureFlags.VANILLA_SET);

    private final Container fuel;
    private final ContainerData data;

    /// The client's menu, filled by what the server sends.
    public RingPlatformMenu(final int id, final Inventory inventory) {
        // One slot and two values, the sizes the server's side uses, so the synced slot and data
        // indices line up: 0 is stored, 1 is capacity.
        this(id, inventory, new SimpleContainer(1), new SimpleContainerData(2));
    }

    public RingPlatformMenu(final int id, final Inventory inventory, final Container fuel, final ContainerData data) {
        super(TYPE, id);
        this.fuel = fuel;
        this.data = data;
        // The fuel slot is index 0, and the player's slots follow from 1; the shift-click range
        // below depends on this order.
        this.addSlot(new Slot(fuel, 0, 80, 35));
        this.addStandardInventorySlots(inventory, 8, 84);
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
        // Only naquadah moves into the platform, and only into slot 0, since the end index 1 is
        // exclusive.
        return this.quickMove(index, 1, stack -> stack.is(SGItems.NAQUADAH) && this.moveItemStackTo(stack, 0, 1, false));
    }

    @Override
    public boolean stillValid(final Player player) {
        return this.fuel.stillValid(player);
    }
}
