// Stand-in for Minecraft's Items (not the real game): only the members the project calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;

/** The game's own items. */
public final class Items {

    public static final Item EMERALD = item("emerald");
    public static final Item WRITTEN_BOOK = item("written_book");
    public static final Item NAME_TAG = item("name_tag");
    public static final Item IRON_INGOT = item("iron_ingot");

    public static final Item STICK = item("stick");
    public static final Item STONE = new BlockItem(Blocks.STONE, properties("stone"));
    public static final Item STONE_BRICKS = new BlockItem(Blocks.STONE_BRICKS, properties("stone_bricks"));
    public static final Item STONE_SLAB = new BlockItem(Blocks.STONE_SLAB, properties("stone_slab"));
    public static final Item WATER_BUCKET = new BucketItem((LiquidBlock) Blocks.WATER, properties("water_bucket").stacksTo(1));

    private Items() {
    }

    /**
     * These items are only kept by id in Item's own map here, not put in the game's item registry.
     */
    private static Item item(final String path) {
        return new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", path))));
    }

    private static Item.Properties properties(final String path) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", path)));
    }
}
