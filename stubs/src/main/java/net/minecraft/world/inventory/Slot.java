// Stand-in for Minecraft's inventory Slot (not the real game): only the members the project calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One place of a container, shown at (x, y) from the menu's origin. */
public class Slot {
    public final Container container;
    private final int slot;
    /** The slot's position in its menu's list; set when the menu adds it. */
    public int index;
    public final int x;
    public final int y;

    public Slot(final Container container, final int slot, final int x, final int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return this.slot;
    }

    public ItemStack getItem() {
        return this.container.getItem(this.slot);
    }

    /** Whether {@code stack} may be put in: what the container takes. */
    public boolean mayPlace(final ItemStack stack) {
        return this.container.canPlaceItem(this.slot, stack);
    }

    public boolean hasItem() {
        return !this.getItem().isEmpty();
    }

    public void set(final ItemStack stack) {
        this.container.setItem(this.slot, stack);
    }

    /** Takes up to {@code amount} out through its container. */
    public ItemStack remove(final int amount) {
        return this.container.removeItem(this.slot, amount);
    }

    public boolean isActive() {
        return true;
    }

    public boolean isHighlightable() {
        return true;
    }

    public boolean isFake() {
        return false;
    }

    public int getMaxStackSize() {
        return this.container.getMaxStackSize();
    }

    /** The most of {@code stack} this slot holds: the smaller of its own and the item's limit. */
    public int getMaxStackSize(final ItemStack stack) {
        return Math.min(this.getMaxStackSize(), stack.getMaxStackSize());
    }

    /** The sprite shown while the slot is empty, or null for none. */
    public Identifier getNoItemIcon() {
        return null;
    }

    /** Whether {@code player} may take the slot's stack out; always by default. */
    public boolean mayPickup(final Player player) {
        return true;
    }
}
