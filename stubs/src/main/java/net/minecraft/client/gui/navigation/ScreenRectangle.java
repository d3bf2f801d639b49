// Stand-in for Minecraft's ScreenRectangle (not the real game): only the members the project calls.
package net.minecraft.client.gui.navigation;

/** A rectangle of the screen, in GUI units. */
public record ScreenRectangle(int left, int top, int width, int height) {

    public int right() {
        return this.left + this.width;
    }

    public int bottom() {
        return this.top + this.height;
    }
}
