package com.valsalor.sgcraft.mod.generator;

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

/// A naquadah generator's screen: its fuel slot above the player's inventory, the energy it stores, and its switch
/// (button [#SWITCH]).
public final class NaquadahGeneratorMenu extends DeviceMenu {

    public static final MenuType<NaquadahGeneratorMenu> TYPE = new MenuType<>(NaquadahGeneratorMenu::new, FeatureFlags.VANILLA_SET);
    /// The button that switches the generator on or off.
    public static final int SWITCH = 0;

    private final Container fuel;
    private final ContainerData data;
    private final Runnable toggle;

    /// The client's menu, filled by what the server sends.
    public NaquadahGeneratorMenu(final int id, final Inventory inventory) {
        // The client's toggle does nothing; the server's menu holds the toggle that switches the
        // generator.
        this(id, inventory, new SimpleContainer(1), new SimpleContainerData(3), () -> { });
    }

    /// `toggle` switches the generator on or off.
    public NaquadahGeneratorMenu(final int id, final Inventory inventory, final Container fuel, final ContainerData data,
                                 final Runnable toggle) {
        super(TYPE, id);
        this.fuel = fuel;
        this.data = data;
        this.toggle = toggle;
        // Slot 0 is the fuel slot; the player's inventory follows from index 1, which the quick
        // move relies on.
        this.addSlot(new Slot(fuel, 0, 80, 35));
        this.addStandardInventorySlots(inventory, 8, 84);
        // Three values in the generator's order: stored, capacity, on.
        this.addDataSlots(data);
    }

    /// The energy stored.
    public int stored() {
        return this.data.get(0);
    }

    /// The most it stores.
    public int capacity() {
        return this.data.get(1);
    }

    public boolean on() {
        return this.data.get(2) != 0;
    }

    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        // Any other button id is refused and changes nothing.
        if (id != SWITCH) {
            return false;
        }
        this.toggle.run();
        return true;
    }

    /// Shift-click: fuel into the generator, anything from the generator back into the inventory.
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        // A stack that is not this mark's fuel is never moved into the fuel slot.
        return this.quickMove(index, 1, stack -> this.fuel.canPlaceItem(0, stack) && this.moveItemStackTo(stack, 0, 1, false));
    }

    @Override
    public boolean stillValid(final Player player) {
        return this.fuel.stillValid(player);
    }
}
