// Stand-in for Minecraft's RecipeAccess (not the real game): only the members the project calls.
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.world.level.Level;

/** The recipes the data packs loaded; no data pack is loaded here, so there are none. */
public class RecipeAccess {

    /** The recipe of the type the input makes; none here. */
    public <I, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(final RecipeType<T> type, final I input, final Level level) {
        return Optional.empty();
    }
}
