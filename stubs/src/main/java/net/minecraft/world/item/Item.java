// Stand-in for Minecraft's Item (not the real game): only the members the project calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** A kind of item, named by the key its properties give it. Items are kept by id as they are made. */
public class Item implements ItemLike {
    private static final Map<Identifier, Item> BY_ID = new HashMap<>();

    private final ResourceKey<Item> id;
    private final int maxStackSize;

    public Item(final Properties properties) {
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        // The game throws without an id; here such an item is only not kept.
        if (this.id != null) {
            BY_ID.put(this.id.identifier(), this);
        }
    }

    /** The item made under {@code id}, or null. */
    static @Nullable Item byId(final @Nullable Identifier id) {
        return id == null ? null : BY_ID.get(id);
    }

    /** The id it was made under. */
    Identifier id() {
        return this.id.identifier();
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return this.maxStackSize;
    }

    @Override
    public String toString() {
        return this.id == null ? super.toString() : this.id.identifier().toString();
    }

    /** An item's settings, with the key it is registered under. */
    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;

        public Properties setId(final ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(final int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** Names the item as its block, for a block item. */
        public Properties useBlockDescriptionPrefix() {
            // No effect here, unlike the game.
            return this;
        }
    }

    /** Used in the air; passes by default. */
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Used on a block; passes by default. */
    public InteractionResult useOn(final UseOnContext context) {
        return InteractionResult.PASS;
    }
}
