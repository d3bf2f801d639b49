// Stand-in for Minecraft's GuiEventListener (not the real game): only the members the project calls.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** Takes mouse and keyboard input; each handler answers whether it used the event. */
public interface GuiEventListener {

    default void mouseMoved(final double x, final double y) {
    }

    default boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        return false;
    }

    default boolean mouseReleased(final MouseButtonEvent event) {
        return false;
    }

    default boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        return false;
    }

    default boolean mouseScrolled(final double x, final double y, final double scrollX, final double scrollY) {
        return false;
    }

    default boolean keyPressed(final KeyEvent event) {
        return false;
    }

    default boolean keyReleased(final KeyEvent event) {
        return false;
    }

    default boolean charTyped(final CharacterEvent event) {
        return false;
    }
}
