// Stand-in for Minecraft's AbstractContainerMenu (not the real game): only the members the project calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A menu's slots and the stack carried on the pointer. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    /** @param menuType the menu's type, or null for a menu without one */
    protected AbstractContainerMenu(final MenuType<?> menuType, final int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** Adds a slot and numbers it with its place in {@link #slots}. */
    protected Slot addSlot(final Slot slot) {
        slot.index = this.slots.size();
        this.slots.add(slot);
        return slot;
    }

    /** @throws UnsupportedOperationException when the menu has no type */
    public MenuType<?> getType() {
        if (this.menuType == null) {
            throw new UnsupportedOperationException("This menu has no type");
        }
        return this.menuType;
    }

    public ItemStack getCarried() {
        return this.carried;
    }

    public void setCarried(final ItemStack carried) {
        this.carried = carried.isEmpty() ? ItemStack.EMPTY : carried;
    }

    /** Whether a drag may spread a stack over {@code slot}. */
    public boolean canDragTo(final Slot slot) {
        return true;
    }

    /**
     * Whether {@code stack} can go into {@code slot}: the slot is empty, or holds the same item with room for it
     * (when {@code stackSizeMatters} is false, room for the whole of {@code stack}).
     */
    public static boolean canItemQuickReplace(final Slot slot, final ItemStack stack, final boolean stackSizeMatters) {
        if (slot == null || !slot.hasItem()) {
            return true;
        }
        return ItemStack.isSameItemSameComponents(slot.getItem(), stack)
                && slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
    }

    /**
     * How many of {@code stack} a drag puts in each of {@code slotCount} slots: type 0 shares it evenly (rounding
     * down), type 1 puts one in each, type 2 a full stack in each.
     */
    public static int getQuickCraftPlaceCount(final int slotCount, final int type, final ItemStack stack) {
        return switch (type) {
            case 0 -> slotCount <= 0 ? 0 : stack.getCount() / slotCount;
            case 1 -> 1;
            case 2 -> stack.getMaxStackSize();
            default -> stack.getCount();
        };
    }
}
