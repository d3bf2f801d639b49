// Stand-in for Minecraft's RecipeType (not the real game): only the members the project calls.
package net.minecraft.world.item.crafting;

/** A kind of recipe, as the blocks that use recipes ask for them. */
public final class RecipeType<T extends Recipe<?>> {

    public static final RecipeType<CraftingRecipe> CRAFTING = new RecipeType<>("crafting");

    private final String name;

    private RecipeType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
