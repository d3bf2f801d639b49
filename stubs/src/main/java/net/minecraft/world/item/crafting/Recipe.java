// Stand-in for Minecraft's Recipe (not the real game): only the members the project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A way of making an item out of what is put in. */
public interface Recipe<I> {

    boolean matches(I input, Level level);

    /** The item made from the input. */
    ItemStack assemble(I input);

    RecipeSerializer<? extends Recipe<I>> getSerializer();
}
