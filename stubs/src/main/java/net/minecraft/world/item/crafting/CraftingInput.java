// Stand-in for Minecraft's CraftingInput (not the real game): only the members the project calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** What lies in a crafting grid, row by row. */
public final class CraftingInput {
    private final List<ItemStack> items;

    private CraftingInput(final List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    /** The grid {@code width} by {@code height} holding the items. */
    public static CraftingInput of(final int width, final int height, final List<ItemStack> items) {
        // Width and height are dropped here, unlike Minecraft.
        return new CraftingInput(items);
    }

    public int size() {
        return this.items.size();
    }

    public ItemStack getItem(final int index) {
        return this.items.get(index);
    }
}
