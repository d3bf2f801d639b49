// Stand-in for Minecraft's KeyboardHandler (not the real game): only the members the project calls.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** The clipboard, and the keyboard: key events go to the screen on display, and held keys are remembered. */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private final Set<Integer> held = new HashSet<>();
    /**
     * Starts empty and stays in memory; the game reads and writes the system clipboard.
     */
    private String clipboard = "";

    KeyboardHandler(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return this.clipboard;
    }

    public void setClipboard(final String text) {
        this.clipboard = text;
    }

    /** Whether the key (by usage id) is held down. */
    public boolean isDown(final int key) {
        return this.held.contains(key);
    }

    /** A key goes down: it is held, and the screen on display gets it. Returns whether the screen used it. */
    public boolean keyPress(final KeyEvent event) {
        this.held.add(event.key());
        final Screen screen = this.minecraft.gui.screen();
        return screen != null && screen.keyPressed(event);
    }

    /** A key comes up. */
    public boolean keyRelease(final KeyEvent event) {
        this.held.remove(event.key());
        final Screen screen = this.minecraft.gui.screen();
        return screen != null && screen.keyReleased(event);
    }

    /** A character is typed. */
    public boolean charTyped(final CharacterEvent event) {
        final Screen screen = this.minecraft.gui.screen();
        return screen != null && screen.charTyped(event);
    }
}
