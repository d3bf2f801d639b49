// Stand-in for Minecraft's CraftingRecipe (not the real game): only the members the project calls.
package net.minecraft.world.item.crafting;

/** A recipe of the crafting grid. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
}
