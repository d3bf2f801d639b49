package com.valsalor.sgcraft.mod.shield;

import com.valsalor.sgcraft.mod.menu.DeviceMenu;
import com.valsalor.sgcraft.mod.zpm.ZpmItem;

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

import org.jspecify.annotations.Nullable;

/// A city shield generator's screen: its ZPM slot above the player's inventory, whether the shield is up and its
/// size. Its buttons raise and lower the shield ([#RAISE], [#LOWER]) and widen or narrow it along one axis
/// ([#GROW] plus the axis, 0 to 2, and [#SHRINK] plus the axis).
public final class CityShieldMenu extends DeviceMenu {

    public static final MenuType<CityShieldMenu> TYPE = new MenuType<>(CityShieldMenu::new, FeatureFlags.VANILLA_SET);

    /**
     * Button ids: 0 raise, 1 lower, 2 to 4 grow x, y or z, 5 to 7 shrink x, y or z.
     */
    public static final int RAISE = 0;
    public static final int LOWER = 1;
    public static final int GROW = 2;
    public static final int SHRINK = 5;

    private final Container zpms;
    private final ContainerData data;
    /// The generator, on the server; the client's menu has none.
    private final @Nullable CityShieldBlockEntity shield;

    /// The client's menu, filled by what the server sends.
    public CityShieldMenu(final int id, final Inventory inventory) {
        // An empty one-slot container and four data slots, which the server's updates fill. With
        // no generator, every button press is refused.
        this(id, inventory, new SimpleContainer(1), new SimpleContainerData(4), null);
    }

    public CityShieldMenu(final int id, final Inventory inventory, final Container zpms, final ContainerData data,
                          final @Nullable CityShieldBlockEntity shield) {
        super(TYPE, id);
        this.zpms = zpms;
        this.data = data;
        this.shield = shield;
        // The ZPM slot comes first, at index 0, before the player's slots. quickMoveStack relies
        // on this order.
        this.addSlot(new Slot(zpms, 0, 80, 35));
        this.addStandardInventorySlots(inventory, 8, 84);
        this.addDataSlots(data);
    }

    public boolean active() {
        return this.data.get(0) != 0;
    }

    /// How far the walls stand from the middle along an axis: 0 for x, 1 for y, 2 for z.
    public int size(final int axis) {
        return this.data.get(1 + axis);
    }

    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        // Refuses every id outside 0 to 7, and every press on the client.
        if (this.shield == null || id < RAISE || id >= SHRINK + 3) {
            return false;
        }
        switch (id) {
            case RAISE -> this.shield.raise();
            case LOWER -> this.shield.lower();
            default -> {
                // Id 3 grows y by one; id 7 shrinks z by one.
                final int step = id < SHRINK ? 1 : -1;
                final int axis = id < SHRINK ? id - GROW : id - SHRINK;
                this.shield.resize(this.shield.sizeX() + (axis == 0 ? step : 0), this.shield.sizeY() + (axis == 1 ? step : 0),
                                   this.shield.sizeZ() + (axis == 2 ? step : 0));
            }
        }
        return true;
    }

    /// Shift-click: a ZPM into the generator, anything from the generator back into the inventory.
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        // The 1 is the count of generator slots ahead of the inventory. Only a ZPM moves into slot
        // 0.
        return this.quickMove(index, 1, stack -> ZpmItem.is(stack) && this.moveItemStackTo(stack, 0, 1, false));
    }

    @Override
    public boolean stillValid(final Player player) {
        // On the server this is the generator's range check.
        return this.zpms.stillValid(player);
    }
}
