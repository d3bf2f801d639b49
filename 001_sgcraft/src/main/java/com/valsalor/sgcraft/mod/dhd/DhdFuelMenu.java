package com.valsalor.sgcraft.mod.dhd;

import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.menu.DeviceMenu;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// A DHD's fuel slot, taking naquadah alone, above the player's inventory.
public final class DhdFuelMenu extends DeviceMenu {

    /**
     * The two-argument constructor matches this factory, so it builds the client's menu.
     */
    public static final MenuType<DhdFuelMenu> TYPE = new MenuType<>(DhdFuelMenu::new, FeatureFlags.VANILLA_SET);

    private final Container fuel;

    /// The client's menu, whose slot the server fills.
    public DhdFuelMenu(final int id, final Inventory inventory) {
        // This one-slot container is the client's copy. Its stillValid is the default, so the
        // client never closes the menu on its own.
        this(id, inventory, new SimpleContainer(1));
    }

    /// The server's menu on a DHD's fuel.
    public DhdFuelMenu(final int id, final Inventory inventory, final Container fuel) {
        super(TYPE, id);
        this.fuel = fuel;
        // The fuel slot is added first, so it is slot 0 and the player's inventory slots come
        // after it.
        this.addSlot(new Slot(fuel, 0, 80, 35) {
            @Override
            public boolean mayPlace(final ItemStack stack) {
                return stack.is(SGItems.NAQUADAH);
            }
        });
        this.addStandardInventorySlots(inventory, 8, 84);
    }

    /// Shift-clicking moves naquadah into the fuel slot, and fuel back to the inventory.
    public ItemStack quickMoveStack(final Player player, final int index) {
        // The lambda accepts only naquadah and tries slot 0 alone. Anything else gets no place to
        // go from here.
        return this.quickMove(index, 1, stack -> stack.is(SGItems.NAQUADAH) && this.moveItemStackTo(stack, 0, 1, false));
    }

    public boolean stillValid(final Player player) {
        return this.fuel.stillValid(player);
    }
}
