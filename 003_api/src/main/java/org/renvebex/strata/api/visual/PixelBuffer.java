package org.renvebex.strata.api.visual;

import java.util.Arrays;

/**
 * A mutable rectangle of 32-bit ARGB pixels, laid out row major as {@code index = y * width + x}. Each int is {@code 0xAARRGGBB}.
 *
 * <p>The buffer is pure data, with no rendering behavior: {@link #array()} exposes the storage directly. Mutate through
 * {@link #set(int, int, int)} or {@link #fill(int)}, then call {@link #changed()}; the {@linkplain #version() version} counts those
 * calls.</p>
 */
public final class PixelBuffer
{
    /**
     * The largest pixel count a buffer may hold: 2^28, about a gigabyte as ARGB.
     */
    public static final int MAX_PIXELS = 1 << 28;

    private final int width;
    private final int height;
    private final int[] argb;
    private long version;

    private PixelBuffer(final int width, final int height)
    {
        this.width = width;
        this.height = height;
        // Cannot overflow: of() has already capped width times height at MAX_PIXELS.
        this.argb = new int[width * height];
    }

    /**
     * Creates a zeroed ({@code 0x00000000}, fully transparent) buffer.
     *
     * @param width  The width, at least 1.
     * @param height The height, at least 1.
     * @return The buffer.
     * @throws IllegalArgumentException when either dimension is below 1 or the size exceeds {@link #MAX_PIXELS}.
     */
    public static PixelBuffer of(final int width, final int height)
    {
        // The product is computed as long so an oversized width times height is rejected here
        // rather than wrapping around as int; for example 65536 x 65536 would overflow int to 0.
        if (width < 1 || height < 1 || (long) width * height > MAX_PIXELS)
        {
            throw new IllegalArgumentException("A pixel buffer needs 1 to " + MAX_PIXELS + " pixels: " + width + " x " + height);
        }
        return new PixelBuffer(width, height);
    }

    public int width()
    {
        return this.width;
    }

    public int height()
    {
        return this.height;
    }

    public int get(final int x, final int y)
    {
        return this.argb[index(x, y)];
    }

    /**
     * Sets one pixel. Call {@link #changed()} afterwards.
     *
     * @param x    The column.
     * @param y    The row.
     * @param argb The color as {@code 0xAARRGGBB}.
     * @return {@code this}, for chaining.
     */
    public PixelBuffer set(final int x, final int y, final int argb)
    {
        this.argb[index(x, y)] = argb;
        return this;
    }

    /**
     * Fills every pixel with one color. Call {@link #changed()} afterwards.
     *
     * @param argb The color as {@code 0xAARRGGBB}.
     * @return {@code this}, for chaining.
     */
    public PixelBuffer fill(final int argb)
    {
        // Out-of-range colors do not exist: any int is a valid 0xAARRGGBB value.
        Arrays.fill(this.argb, argb);
        return this;
    }

    /**
     * The live pixel storage, to read or to write directly. Call {@link #changed()} after writing.
     *
     * @return The {@code 0xAARRGGBB} pixels, rows top to bottom.
     */
    public int[] array()
    {
        // No copy is made; writes here change the buffer's pixels but leave the version unchanged.
        return this.argb;
    }

    /**
     * Marks the buffer changed by incrementing its version.
     *
     * @return {@code this}, for chaining.
     */
    public PixelBuffer changed()
    {
        // Mutation methods never bump this themselves, so any writer, including one going through
        // array(), must call changed() or readers comparing versions miss the change.
        this.version++;
        return this;
    }

    /**
     * The change counter.
     *
     * @return The version, bumped by every {@link #changed()}.
     */
    public long version()
    {
        return this.version;
    }

    private int index(final int x, final int y)
    {
        // Each coordinate is checked separately because the flat array alone would accept x past
        // the row end and silently read or write the next row.
        if (x < 0 || y < 0 || x >= this.width || y >= this.height)
        {
            throw new IndexOutOfBoundsException("Pixel " + x + ", " + y + " is outside " + this.width + " x " + this.height);
        }
        return y * this.width + x;
    }

    @Override
    public String toString()
    {
        return "PixelBuffer[" + this.width + " x " + this.height + ", version " + this.version + "]";
    }
}
