// Stand-in for Minecraft's CreativeModeTab (not the real game): only the members the project calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** A tab of the creative inventory: its title, icon and the items it shows. */
public final class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator displayItems;

    private CreativeModeTab(final Component title, final Supplier<ItemStack> icon, final DisplayItemsGenerator displayItems) {
        this.title = title;
        this.icon = icon;
        this.displayItems = displayItems;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return this.title;
    }

    public ItemStack getIconItem() {
        // The supplier runs on every call here, while the game's tab keeps the first stack it
        // gets.
        return this.icon.get();
    }

    /** The items the tab shows, in order. */
    public List<ItemStack> getDisplayItems() {
        final List<ItemStack> items = new ArrayList<>();
        // The generator runs afresh on each call, with parameters that carry nothing, unlike the
        // game, whose tab lists only what its last content build gathered.
        this.displayItems.accept(new ItemDisplayParameters(), items::add);
        return items;
    }

    public static final class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItems = (parameters, output) -> { };

        public Builder title(final Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(final Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(final DisplayItemsGenerator displayItems) {
            this.displayItems = displayItems;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this.title, this.icon, this.displayItems);
        }
    }

    /** What the tab is shown for. */
    public static final class ItemDisplayParameters {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {

        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {

        void accept(ItemStack stack);
    }
}
