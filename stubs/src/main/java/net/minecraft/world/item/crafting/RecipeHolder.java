// Stand-in for Minecraft's RecipeHolder (not the real game): only the members the project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.Identifier;

/** A loaded recipe with its id. */
public record RecipeHolder<T extends Recipe<?>>(Identifier id, T value) {
}
