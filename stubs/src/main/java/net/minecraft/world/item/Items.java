// Stand-in for Minecraft's Items (not the real game): only the members the project calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The game's own items. */
public final class Items {

    public static final Item EMERALD = item("emerald");
    public static final Item WRITTEN_BOOK = item("written_book");
    public static final Item NAME_TAG = item("name_tag");
    public static final Item IRON_INGOT = item("iron_ingot");

    private Items() {
    }

    private static Item item(final String path) {
        return new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", path))));
    }
}
