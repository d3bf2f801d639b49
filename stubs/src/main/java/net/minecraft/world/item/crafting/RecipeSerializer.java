// Stand-in for Minecraft's RecipeSerializer (not the real game): only the members the project calls.
package net.minecraft.world.item.crafting;

/** How a kind of recipe is read from data packs; named by registering it. */
public interface RecipeSerializer<T extends Recipe<?>> {
}
