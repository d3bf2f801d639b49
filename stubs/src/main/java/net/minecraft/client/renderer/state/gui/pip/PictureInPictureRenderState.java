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
}
