// Stand-in for Minecraft's Container (not the real game): only the members the project calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Numbered places holding item stacks. */
public interface Container {

    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Takes up to {@code count} of the slot's stack out; a stack picked up from a slot is taken through it. */
    default ItemStack removeItem(final int slot, final int count) {
        final ItemStack stack = this.getItem(slot);
        final ItemStack taken = stack.copyWithCount(Math.min(count, stack.getCount()));
        stack.shrink(taken.getCount());
        this.setItem(slot, stack);
        return taken;
    }

    /** The most items any one place holds. */
    default int getMaxStackSize() {
        return 64;
    }

    /** Whether {@code stack} may go into {@code slot}. */
    default boolean canPlaceItem(final int slot, final ItemStack stack) {
        return true;
    }

    /** Whether {@code player} may still use the container. */
    default boolean stillValid(final Player player) {
        return true;
    }

    /** Tells the container's owner its items changed. */
    default void setChanged() {
    }

    /** How many of {@code item} the container holds. */
    default int countItem(final Item item) {
        int count = 0;
        for (int slot = 0; slot < this.getContainerSize(); slot++) {
            if (this.getItem(slot).is(item)) {
                count += this.getItem(slot).getCount();
            }
        }
        return count;
    }

    /** Whether a block entity's container is still there for {@code player}: its block entity still stands. */
    static boolean stillValidBlockEntity(final BlockEntity blockEntity, final Player player) {
        return blockEntity.getLevel() != null && !blockEntity.isRemoved()
                && blockEntity.getLevel().getBlockEntity(blockEntity.getBlockPos()) == blockEntity;
    }

    /** Whether every place is empty. */
    default boolean isEmpty() {
        for (int slot = 0; slot < this.getContainerSize(); slot++) {
            if (!this.getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
