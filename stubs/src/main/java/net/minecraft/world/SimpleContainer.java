// Stand-in for Minecraft's SimpleContainer (not the real game): only the members the project calls.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** A container of a fixed size, empty at first. */
public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(final int size) {
        this.items = new ItemStack[size];
        Arrays.fill(this.items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return this.items.length;
    }

    @Override
    public ItemStack getItem(final int slot) {
        return this.items[slot];
    }

    @Override
    public void setItem(final int slot, final ItemStack stack) {
        this.items[slot] = stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    /** Takes from its own list, whatever a subclass shows in {@link #getItem}. */
    @Override
    public ItemStack removeItem(final int slot, final int count) {
        final ItemStack taken = this.items[slot].copyWithCount(Math.min(count, this.items[slot].getCount()));
        this.items[slot].shrink(taken.getCount());
        this.setItem(slot, this.items[slot]);
        if (!taken.isEmpty()) {
            this.setChanged();
        }
        return taken;
    }
}
