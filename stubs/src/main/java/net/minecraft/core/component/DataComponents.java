// Stand-in for Minecraft's DataComponents (not the real game): only the members the project calls.
package net.minecraft.core.component;

import net.minecraft.world.item.component.WrittenBookContent;

/** The game's own kinds of item value. */
public final class DataComponents {

    /** A written book's title, author, generation and pages; not saved here. */
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = DataComponentType.<WrittenBookContent>builder().build();
    /** The name a player gave the item, as with an anvil. */
    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME =
            DataComponentType.<net.minecraft.network.chat.Component>builder().persistent(net.minecraft.network.chat.ComponentSerialization.CODEC).build();

    private DataComponents() {
    }
}
