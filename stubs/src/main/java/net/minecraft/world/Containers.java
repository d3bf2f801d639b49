// Stand-in for Minecraft's Containers (not the real game): only the members the project calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Dropping what containers hold. */
public final class Containers {
    private Containers() {
    }

    /** Drops everything the container holds at {@code pos}; here the drops leave the container and go nowhere. */
    public static void dropContents(final Level level, final BlockPos pos, final Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            container.setItem(slot, ItemStack.EMPTY);
        }
    }

    /** Drops the stack at the place; here it goes nowhere. */
    public static void dropItemStack(final Level level, final double x, final double y, final double z, final ItemStack stack) {
        stack.setCount(0);
    }
}
