package com.valsalor.sgcraft.mod.zpm;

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

/// A ZPM device's screen: its ZPM slots in a row above the player's inventory, the energy they hold and how many are
/// loaded (see [ZpmDeviceBlockEntity#open]). A console's screen is [#SINGLE], a hub's [#HUB].
public final class ZpmMenu extends DeviceMenu {

    public static final MenuType<ZpmMenu> SINGLE = new MenuType<>((id, inventory) -> client(id, inventory, 1), FeatureFlags.VANILLA_SET);
    public static final MenuType<ZpmMenu> HUB = new MenuType<>((id, inventory) -> client(id, inventory, 3), FeatureFlags.VANILLA_SET);

    private final Container zpms;
    private final ContainerData data;

    public ZpmMenu(final int id, final Inventory inventory, final SimpleContainer zpms, final ContainerData data) {
        // Any container size but 1 gets the hub menu type.
        super(zpms.getContainerSize() == 1 ? SINGLE : HUB, id);
        this.zpms = zpms;
        this.data = data;
        final int size = zpms.getContainerSize();
        for (int slot = 0; slot < size; slot++) {
            // Slots sit 24 pixels apart, centred on x 80: one slot at 80, three at 56, 80 and 104.
            this.addSlot(new Slot(zpms, slot, 80 + (slot * 2 - size + 1) * 12, 35));
        }
        this.addStandardInventorySlots(inventory, 8, 84);
        // Four data values: three 16-bit parts of the stored energy, then the loaded count.
        this.addDataSlots(data);
    }

    /// The client's menu of a device with `slots` ZPMs, filled by what the server sends.
    private static ZpmMenu client(final int id, final Inventory inventory, final int slots) {
        // Must match the server's menu: the same slot count and 4 data values.
        return new ZpmMenu(id, inventory, new SimpleContainer(slots), new SimpleContainerData(4));
    }

    /// The energy the loaded ZPMs hold, in whole units.
    public long stored() {
        // Each part is masked to 16 bits and shifted into place, for up to 48 bits; 10,000,000
        // arrives as 0x9680, 0x98 and 0.
        return (this.data.get(0) & 0xFFFFL) | (this.data.get(1) & 0xFFFFL) << 16 | (this.data.get(2) & 0xFFFFL) << 32;
    }

    /// How many charged ZPMs are loaded.
    public int loaded() {
        return this.data.get(3);
    }

    /// Whether the menu shows these ZPMs.
    boolean shows(final Container zpms) {
        // Compared by identity: the very container the device holds.
        return this.zpms == zpms;
    }

    /// Shift-click: a ZPM into the device, anything from the device back into the inventory.
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        final int size = this.zpms.getContainerSize();
        // Only ZPMs move into the device, into its slots 0 to size - 1.
        return this.quickMove(index, size, stack -> ZpmItem.is(stack) && this.moveItemStackTo(stack, 0, size, false));
    }

    @Override
    public boolean stillValid(final Player player) {
        return this.zpms.stillValid(player);
    }
}
