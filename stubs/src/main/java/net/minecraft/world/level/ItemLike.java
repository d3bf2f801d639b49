// Stand-in for Minecraft's ItemLike (not the real game): only the members the project calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that stands for an item: an item, or a block with its item. */
public interface ItemLike {

    Item asItem();
}
