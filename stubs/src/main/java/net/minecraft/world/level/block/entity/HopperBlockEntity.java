// Stand-in for Minecraft's HopperBlockEntity (not the real game): only the members the project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A hopper; here only its way of putting items into a container. */
public final class HopperBlockEntity {

    private HopperBlockEntity() {
    }

    /**
     * Puts as much of the stack as fits into the container, entering through {@code side} (for a worldly container,
     * only the slots of that face that take it); returns what is left.
     */
    public static ItemStack addItem(final @Nullable Container source, final Container destination, final ItemStack stack,
                                    final @Nullable Direction side) {
        final int[] slots;
        if (destination instanceof final WorldlyContainer worldly && side != null) {
            slots = worldly.getSlotsForFace(side);
        } else {
            slots = new int[destination.getContainerSize()];
            for (int slot = 0; slot < slots.length; slot++) {
                slots[slot] = slot;
            }
        }
        boolean moved = false;
        for (final int slot : slots) {
            if (stack.isEmpty()) {
                break;
            }
            if (!destination.canPlaceItem(slot, stack)
                    || destination instanceof final WorldlyContainer worldly && !worldly.canPlaceItemThroughFace(slot, stack, side)) {
                continue;
            }
            final ItemStack there = destination.getItem(slot);
            final int limit = Math.min(destination.getMaxStackSize(), stack.getMaxStackSize());
            if (there.isEmpty()) {
                final int put = Math.min(limit, stack.getCount());
                destination.setItem(slot, stack.copyWithCount(put));
                stack.shrink(put);
                moved = true;
            } else if (ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < limit) {
                final int put = Math.min(limit - there.getCount(), stack.getCount());
                there.grow(put);
                stack.shrink(put);
                moved = true;
            }
        }
        // The game's also sets the cooldown of an empty hopper it fills; this stub doesn't.
        if (moved) {
            destination.setChanged();
        }
        return stack;
    }
}
