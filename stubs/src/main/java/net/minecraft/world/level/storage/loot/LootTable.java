// Stand-in for Minecraft's LootTable (not the real game): only the members the project calls.
package net.minecraft.world.level.storage.loot;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A loot table; the stand-in reads no data packs, so its tables have no pools and give nothing. */
public class LootTable {

    /** The table of any id no data pack fills. */
    public static final LootTable EMPTY = new LootTable();

    /** The stacks one roll of the table gives. */
    public List<ItemStack> getRandomItems(final LootParams params) {
        return List.of();
    }
}
