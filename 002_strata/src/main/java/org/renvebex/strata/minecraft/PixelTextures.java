package org.renvebex.strata.minecraft;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.renvebex.strata.api.visual.PixelBuffer;

/**
 * One texture per {@link PixelBuffer}, written again only when the buffer's version changes and dropped after it has
 * gone undrawn for {@link #IDLE_FRAMES} frames.
 */
final class PixelTextures {
    /**
     * Frames a buffer may go undrawn before its texture is dropped.
     */
    static final int IDLE_FRAMES = 600;

    /**
     * The next number for a texture id under {@code strata:pixels/}.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Textures textures;
    /**
     * Weak keys let a buffer that is no longer referenced drop out of the map; its texture stays
     * in the entries list until the idle check closes it.
     */
    private final Map<PixelBuffer, Entry> byBuffer = new WeakHashMap<>();
    private final List<Entry> entries = new ArrayList<>();

    private long frame;

    PixelTextures(final Textures textures) {
        this.textures = textures;
    }

    /**
     * Advances the frame counter and closes textures that have gone undrawn too long.
     */
    void nextFrame() {
        this.frame++;

        // Walked backwards so removing an entry does not shift the ones still to visit.
        for (int i = this.entries.size() - 1; i >= 0; i--) {
            final Entry entry = this.entries.get(i);
            // Example: drawn at frame 100, it is closed at frame 701, the first frame more than
            // 600 later.
            if (this.frame - entry.drawn > PixelTextures.IDLE_FRAMES) {
                this.entries.remove(i);
                // Removed by value because the buffer key may already be gone from the weak map.
                this.byBuffer.values().remove(entry);
                entry.texture.close();
            }
        }
    }

    /**
     * {@code buffer}'s identifier, written out first when the texture is new or {@code buffer}'s version moved.
     */
    Identifier texture(final PixelBuffer buffer) {
        Entry entry = this.byBuffer.get(buffer);

        if (entry == null) {
            // Ids come from a global counter, so they are unique across every instance and never
            // reused after a close.
            final Identifier id = Identifier.fromNamespaceAndPath("strata",
                    "pixels/" + PixelTextures.NEXT_ID.getAndIncrement());

            // The texture is sized when created; a buffer that later changes size keeps its first
            // dimensions.
            entry = new Entry(id, this.textures.create(id, buffer.width(), buffer.height()));
            this.byBuffer.put(buffer, entry);
            this.entries.add(entry);
        }

        // The first draw always writes, whatever the version, since the texture starts blank.
        if (!entry.written || entry.version != buffer.version()) {
            entry.texture.write(buffer.array());
            entry.version = buffer.version();
            entry.written = true;
        }

        entry.drawn = this.frame;

        return entry.id;
    }

    void close() {
        for (final Entry entry : this.entries) entry.texture.close();

        this.entries.clear();
        this.byBuffer.clear();
    }

    int size() {
        return this.entries.size();
    }

    /**
     * Where textures come from and go.
     */
    interface Textures {
        /**
         * Dynamic textures registered with the game's texture manager.
         */
        Textures GAME = (id, width, height) -> {
            final NativeImage image = new NativeImage(width, height, false);
            final DynamicTexture texture = new DynamicTexture(id::toString, image);

            Minecraft.getInstance().getTextureManager().register(id, texture);

            return new Texture() {
                @Override
                public void write(final int[] argb) {
                    for (int y = 0; y < height; y++) {
                        // The buffer is read row-major: pixel (x, y) is argb[y * width + x].
                        for (int x = 0; x < width; x++) image.setPixel(x, y, argb[y * width + x]);
                    }

                    texture.upload();
                }

                @Override
                public void close() {
                    Minecraft.getInstance().getTextureManager().release(id);
                }
            };
        };

        Texture create(final Identifier id, final int width, final int height);
    }

    interface Texture {
        void write(final int[] argb);

        void close();
    }

    private static final class Entry {
        private final Identifier id;
        private final Texture texture;

        private long version;
        private boolean written;
        private long drawn;

        Entry(final Identifier id, final Texture texture) {
            this.id = id;
            this.texture = texture;
        }
    }
}
