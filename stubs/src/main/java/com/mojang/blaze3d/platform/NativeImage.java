// Stand-in for Mojang's blaze3d NativeImage (not the real library): only the members the project calls.
package com.mojang.blaze3d.platform;

/** An image in memory, one ARGB int per pixel. */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(final int width, final int height, final boolean zeroed) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setPixel(final int x, final int y, final int argb) {
        this.pixels[this.index(x, y)] = argb;
    }

    public int getPixel(final int x, final int y) {
        return this.pixels[this.index(x, y)];
    }

    private int index(final int x, final int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside " + this.width + "x" + this.height);
        }
        return y * this.width + x;
    }

    /**
     * Does nothing here; Minecraft's NativeImage frees its native memory on close.
     */
    @Override
    public void close() {
    }
}
