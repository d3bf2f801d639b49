// Stand-in for Minecraft's MenuConstructor (not the real game): only the members the project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** Makes a menu for a player. */
@FunctionalInterface
public interface MenuConstructor {

    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
}
