// Stand-in for Minecraft's CraftingBookCategory (not the real game): only the members the project calls.
package net.minecraft.world.item.crafting;

/** Where the recipe book shows a crafting recipe. */
public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC
}
