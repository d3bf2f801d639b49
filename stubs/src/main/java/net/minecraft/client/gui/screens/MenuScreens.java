// Stand-in for Minecraft's MenuScreens (not the real game): only the members the project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Which screen shows each kind of menu. */
public final class MenuScreens {

    private MenuScreens() {
    }

    /** Makes the screen over a menu the server opened. */
    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }
}
