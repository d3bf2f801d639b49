// Stand-in for Mojang's blaze3d Window (not the real library): only the members the project calls.
package com.mojang.blaze3d.platform;

/** The game window: a fixed size in device pixels and a whole GUI scale. */
public final class Window {
    /**
     * Set once here; Minecraft's window size changes when the window is resized.
     */
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(final int width, final int height, final int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getGuiScale() {
        return this.guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(this.width / (double) this.guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(this.height / (double) this.guiScale);
    }
}
