// Stand-in for Minecraft's AbstractContainerMenu (not the real game): only the members the project calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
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

    /** Adds the inventory's hotbar, its slots 0 to 8, in a row from (x, y). */
    protected void addInventoryHotbarSlots(final Container container, final int x, final int y) {
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(container, column, x + column * 18, y));
        }
    }

    /** Adds the inventory's three rows above the hotbar, its slots 9 to 35, row by row from (x, y). */
    protected void addInventoryExtendedSlots(final Container container, final int x, final int y) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(container, 9 + row * 9 + column, x + column * 18, y + row * 18));
            }
        }
    }

    /** Adds the player's inventory as the game's screens show it: its three rows from (x, y), the hotbar 58 below. */
    protected void addStandardInventorySlots(final Container container, final int x, final int y) {
        this.addInventoryExtendedSlots(container, x, y);
        this.addInventoryHotbarSlots(container, x, y + 58);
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

    /**
     * Moves {@code stack} into the slots from {@code start} (inclusive) to {@code end} (exclusive), first onto stacks
     * of the same item, then into empty slots that take it; backwards when {@code reverse}. Returns whether any moved.
     */
    protected boolean moveItemStackTo(final ItemStack stack, final int start, final int end, final boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < end - start && !stack.isEmpty(); i++) {
                final Slot slot = this.slots.get(reverse ? end - 1 - i : start + i);
                final ItemStack there = slot.getItem();
                if (pass == 0 && !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
                    final int room = slot.getMaxStackSize(there) - there.getCount();
                    if (room > 0) {
                        final int put = Math.min(room, stack.getCount());
                        there.grow(put);
                        stack.shrink(put);
                        slot.set(there);
                        moved = true;
                    }
                } else if (pass == 1 && there.isEmpty() && slot.mayPlace(stack)) {
                    final int put = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                    slot.set(stack.copyWithCount(put));
                    stack.shrink(put);
                    moved = true;
                }
            }
        }
        return moved;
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

    /** The values the menu keeps in step with its client. */
    private final List<ContainerData> dataSlots = new ArrayList<>();

    protected void addDataSlots(final ContainerData data) {
        this.dataSlots.add(data);
    }

    /** A button of the menu's screen was pressed; whether the menu acted on it. None does by default. */
    public boolean clickMenuButton(final Player player, final int id) {
        return false;
    }

    /** Shift-click on the slot: moves its stack where the menu sends it. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /** Whether the player may keep the menu open. */
    public abstract boolean stillValid(Player player);

    public Slot getSlot(final int index) {
        return this.slots.get(index);
    }

    /**
     * A click on the slot: {@link ContainerInput#PICKUP} takes the slot's stack onto the pointer, or puts the carried
     * stack down (swapping the two when both hold something); {@link ContainerInput#QUICK_MOVE} shift-clicks it;
     * {@link ContainerInput#SWAP} swaps it with the inventory slot {@code button} (a hotbar slot, or 40 for the off
     * hand). A slot that won't give up its stack, or take the other, is left as it was; other inputs do nothing here.
     */
    public void clicked(final int slotId, final int button, final ContainerInput input, final Player player) {
        if (slotId < 0 || slotId >= this.slots.size()) {
            return;
        }
        final Slot slot = this.slots.get(slotId);
        switch (input) {
            case PICKUP -> {
                final ItemStack there = slot.getItem();
                if (this.carried.isEmpty() && !there.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        this.setCarried(slot.remove(there.getCount()));
                    }
                } else if ((there.isEmpty() || slot.mayPickup(player)) && (this.carried.isEmpty() || slot.mayPlace(this.carried))) {
                    slot.set(this.carried);
                    this.setCarried(there);
                }
            }
            case QUICK_MOVE -> this.quickMoveStack(player, slotId);
            case SWAP -> {
                final ItemStack there = slot.getItem();
                final ItemStack other = player.getInventory().getItem(button);
                if ((there.isEmpty() || slot.mayPickup(player)) && (other.isEmpty() || slot.mayPlace(other))) {
                    slot.set(other);
                    player.getInventory().setItem(button, there);
                }
            }
            default -> {
            }
        }
    }

    /** Sends the menu's client what changed in its slots and values; there is no client to send to here. */
    public void broadcastChanges() {
    }
}
