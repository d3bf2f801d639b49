package org.renvebex.strata.spi;

/**
 * What the backend can deliver. The shorter constructors default every omitted answer to `false`.
 *
 * @param sendsKeyRepeat      Whether the surface reports automatic repeat for held keys.
 * @param monospaceFont       Whether text runs in a monospaced typeface.
 * @param slicesSprites       Whether the backend slices sprites.
 * @param drawsShapes         Whether the backend draws shapes.
 * @param shapesRightToLeft   Whether the shapes it draws are mirrored for a right-to-left layout.
 * @param blursBackdrop       Whether the backend blurs the backdrop.
 */
public record Capabilities(
        boolean sendsKeyRepeat,
        boolean monospaceFont,
        boolean slicesSprites,
        boolean drawsShapes,
        boolean shapesRightToLeft,
        boolean blursBackdrop
) {

    /**
     * A capability set that offers no backdrop blur.
     */
    public Capabilities(final boolean sendsKeyRepeat, final boolean monospaceFont, final boolean slicesSprites,
                        final boolean drawsShapes, final boolean shapesRightToLeft) {
        // Each shorter constructor chains to the next longer one, so every omitted answer ends as
        // `false`.
        this(sendsKeyRepeat, monospaceFont, slicesSprites, drawsShapes, shapesRightToLeft, false);
    }

    /**
     * A capability set that carries only the key repeat and font answers.
     */
    public Capabilities(final boolean sendsKeyRepeat, final boolean monospaceFont) {
        // This goes through the four-argument constructor, which fills slicing and shapes with
        // `false` on the way to the canonical one.
        this(sendsKeyRepeat, monospaceFont, false, false);
    }

    /**
     * A capability set that carries the key repeat, font and slicing answers.
     */
    public Capabilities(final boolean sendsKeyRepeat, final boolean monospaceFont, final boolean slicesSprites) {
        this(sendsKeyRepeat, monospaceFont, slicesSprites, false);
    }

    /**
     * A capability set that carries the key repeat, font, slicing and shape answers.
     */
    public Capabilities(final boolean sendsKeyRepeat, final boolean monospaceFont, final boolean slicesSprites,
                        final boolean drawsShapes) {
        this(sendsKeyRepeat, monospaceFont, slicesSprites, drawsShapes, false);
    }

}
