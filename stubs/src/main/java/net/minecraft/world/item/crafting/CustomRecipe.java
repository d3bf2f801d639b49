// Stand-in for Minecraft's CustomRecipe (not the real game): only the members the project calls.
package net.minecraft.world.item.crafting;

import java.util.function.Function;

/** A crafting recipe whose rule is code rather than a pattern; its data names only its book category. */
public abstract class CustomRecipe implements CraftingRecipe {
    /**
     * Category dropped; Minecraft keeps it.
     */
    protected CustomRecipe(final CraftingBookCategory category) {
    }

    /** Reads a custom recipe's category and makes the recipe with it. */
    public static class Serializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
        public Serializer(final Function<CraftingBookCategory, T> factory) {
        }
    }
}
