// Stand-in for Minecraft's PictureInPictureRenderState (not the real game): only the members the project calls.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jspecify.annotations.Nullable;

/** A picture drawn into a texture by its renderer, then shown in the GUI between (x0, y0) and (x1, y1). */
public interface PictureInPictureRenderState {

    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    /** The clip it is shown within, or null. */
    @Nullable ScreenRectangle scissorArea();

    /** The part of the screen it shows on; null where it shows nowhere. */
    @Nullable ScreenRectangle bounds();

    /** The part of (x0, y0) to (x1, y1) inside the clip, if any; null where none of it is. */
    static @Nullable ScreenRectangle getBounds(final int x0, final int y0, final int x1, final int y1,
                                               final @Nullable ScreenRectangle scissorArea) {
        final int left = scissorArea == null ? x0 : Math.max(x0, scissorArea.left());
        final int top = scissorArea == null ? y0 : Math.max(y0, scissorArea.top());
        final int right = scissorArea == null ? x1 : Math.min(x1, scissorArea.right());
        final int bottom = scissorArea == null ? y1 : Math.min(y1, scissorArea.bottom());
        // With no clip the game returns the rectangle even when empty.
        return right > left && bottom > top ? new ScreenRectangle(left, top, right - left, bottom - top) : null;
    }
}
