// Stand-in for Minecraft's ItemCooldowns (not the real game): only the members the project calls.
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.Set;

/** The items a player can't use for a while after using them; time stands still here, so a cooldown begun lasts. */
public class ItemCooldowns {
    private final Set<Item> cooling = new HashSet<>();

    public boolean isOnCooldown(final ItemStack stack) {
        return this.cooling.contains(stack.getItem());
    }

    /** Keeps the stack's item from use for the ticks; none for 0. */
    public void addCooldown(final ItemStack stack, final int ticks) {
        if (ticks > 0) {
            this.cooling.add(stack.getItem());
        }
    }
}
