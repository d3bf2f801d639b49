// Stand-in for Minecraft's DynamicTexture (not the real game): only the members the project calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** A texture drawn from an image in memory; drawing reads the image directly. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;
    private int uploads;

    public DynamicTexture(final Supplier<String> label, final NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    /** Counts the upload; the pixels are read straight from the image when drawn. */
    public void upload() {
        // Only counts here; the game's upload copies the pixels to the GPU.
        this.uploads++;
    }

    /** How often {@link #upload} ran. */
    public int uploads() {
        return this.uploads;
    }

    @Override
    public String toString() {
        return "DynamicTexture[" + this.label.get() + "]";
    }
}
