// Stand-in for Minecraft's in-game Gui (not the real game): only the members the project calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Holds the screen on display. */
public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The screen on display, or null. */
    public Screen screen() {
        return this.screen;
    }

    /**
     * Shows {@code screen} (null for none): the screen on display gets {@code removed()}, then the new one is sized
     * to the window's GUI size and initialised.
     */
    public void setScreen(final Screen screen) {
        final Screen old = this.screen;
        if (old != null) {
            old.removed();
        }
        // Unlike the game, null never brings up the title screen.
        this.screen = screen;
        if (screen != null) {
            screen.init(this.minecraft, this.minecraft.getWindow().getGuiScaledWidth(),
                    this.minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
