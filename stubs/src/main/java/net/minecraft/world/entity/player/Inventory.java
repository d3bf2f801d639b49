// Stand-in for Minecraft's player Inventory (not the real game): only the members the project calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The player's inventory: the hotbar (slots 0 to 8), the rest of the bag (9 to 35), armour and the off hand. */
public class Inventory implements Container {
    private static final int SIZE = 41;

    private final ItemStack[] items = new ItemStack[SIZE];

    public Inventory() {
        Arrays.fill(this.items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public ItemStack getItem(final int slot) {
        return this.items[slot];
    }

    @Override
    public void setItem(final int slot, final ItemStack stack) {
        this.items[slot] = stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    /** The hotbar slot in the main hand, and the slot of the off hand. */
    private int selected;
    public static final int SLOT_OFFHAND = 40;

    public int getSelectedSlot() {
        return this.selected;
    }

    public void setSelectedSlot(final int slot) {
        this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return this.getItem(this.selected);
    }

    /** Puts the stack into the first empty slot of the hotbar or bag; whether it went in. */
    public boolean add(final ItemStack stack) {
        // Unlike the game, it never tops up like stacks or adds part: the whole stack needs one
        // empty slot.
        for (int slot = 0; slot < 36; slot++) {
            if (this.getItem(slot).isEmpty()) {
                this.setItem(slot, stack.copy());
                stack.setCount(0);
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyMatching(final java.util.function.Predicate<ItemStack> test) {
        for (int slot = 0; slot < this.getContainerSize(); slot++) {
            if (test.test(this.getItem(slot))) {
                return true;
            }
        }
        return false;
    }
}
