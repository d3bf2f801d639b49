// Stand-in for Minecraft's Container (not the real game): only the members the project calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Numbered places holding item stacks. */
public interface Container {

    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** The most items any one place holds. */
    default int getMaxStackSize() {
        return 64;
    }
}
