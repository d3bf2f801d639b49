// Stand-in for Minecraft's MultiPlayerGameMode (not the real game): only the members the project calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

/** Sends the player's doings in a world to the server; with no server here, it keeps the menu buttons clicked. */
public class MultiPlayerGameMode {
    private final List<int[]> buttonClicks = new ArrayList<>();

    /** A button of the open menu, by the menu's id and the button's. */
    public void handleInventoryButtonClick(final int containerId, final int buttonId) {
        this.buttonClicks.add(new int[]{containerId, buttonId});
    }

    /** The buttons clicked, each as the menu's id and the button's, in order. */
    public List<int[]> buttonClicks() {
        return List.copyOf(this.buttonClicks);
    }
}
