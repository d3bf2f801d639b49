// Stand-in for Minecraft's ItemCost (not the real game): only the members the project calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.level.ItemLike;

/** What a trade asks for: a count of an item. */
public record ItemCost(ItemLike item, int count) {
}
