package org.renvebex.strata.spi;

import java.util.Optional;

import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.screen.Screen;
import org.renvebex.strata.api.screen.ScreenController;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.theme.ThemeRef;

/**
 * A stack of screens: push, pop, and the open screen, with input, rendering and frame timing.
 */
public interface ScreenStack extends InputSink, ScreenController {

    /**
     * Opens a screen.
     *
     * @param screen The screen.
     */
    void push(Screen screen);

    /**
     * Opens a screen with a theme.
     *
     * @param screen The screen.
     * @param themeRef    The theme reference.
     * @return The screen's handle.
     */
    ScreenHandle open(Screen screen, ThemeRef themeRef);

    /**
     * Closes the open screen.
     *
     * @return The closed screen, if any.
     */
    Optional<Screen> pop();

    /**
     * The open screen.
     *
     * @return The screen, or empty when the stack is clear.
     */
    Optional<Screen> top();

    /**
     * Whether the stack holds no screens.
     *
     * @return Whether it is empty.
     */
    boolean isEmpty();

    /**
     * Closes every screen in the stack.
     */
    void clear();

    /**
     * Asks the open screen to close.
     *
     * @return Whether it closed.
     */
    boolean requestClose();

    /**
     * The title of the top screen.
     *
     * @return The title.
     */
    Text title();

    /**
     * Sets the base theme.
     *
     * @param theme The theme.
     */
    void setTheme(Theme theme);

    /**
     * Selects a theme by reference.
     *
     * @param themeRef The theme reference.
     */
    void setTheme(ThemeRef themeRef);

    /**
     * Resizes the canvas.
     *
     * @param width  The canvas width.
     * @param height The canvas height.
     */
    void resize(float width, float height);

    /**
     * How many of the canvas's pixels one unit spans: see `ScreenHost#setPixelsPerUnit`.
     *
     * @param pixelsPerUnit The pixels per unit.
     */
    void setPixelsPerUnit(float pixelsPerUnit);

    /**
     * Installs the backend's natural sprite sizes.
     *
     * @param sizes The sprite sizes.
     */
    void setSpriteSizes(SpriteSizes sizes);

    /**
     * Measures the open screen's preferred size at an available size: see `ScreenHost#preferredSize`.
     *
     * @param width  The available width.
     * @param height The available height.
     * @return The preferred size.
     */
    Size preferredSize(float width, float height);

    /**
     * Sets how long the pointer rests before a tooltip appears.
     *
     * @param millis The delay.
     */
    void setTooltipDelay(long millis);

    /**
     * Runs whatever is pending without painting.
     */
    void flush();

    /**
     * Whether the host should render now.
     *
     * @return Whether a frame is owed.
     */
    boolean needsFrame();

    /**
     * The monotonic time the open screens next need service by.
     *
     * @return The due time.
     */
    long nextFrameNanos();

    /**
     * Whether a render is owed at a monotonic time: see `ScreenHost#needsRender`.
     *
     * @param nowNanos The monotonic now.
     * @return Whether a render runs now.
     */
    boolean needsRender(long nowNanos);

    /**
     * Sets the external frame requester: see `ScreenHost#setFrameRequester`.
     *
     * @param request The requester.
     */
    void setFrameRequester(Runnable request);

    /**
     * Sets the frame rate: see `ScreenHost#setFrameRate`.
     *
     * @param framesPerSecond The frames per second.
     */
    void setFrameRate(int framesPerSecond);

    /**
     * The current frame rate: see `ScreenHost#frameRate`.
     *
     * @return The frames per second.
     */
    int frameRate();

    /**
     * The interval between frames: see `ScreenHost#frameIntervalNanos`.
     *
     * @return The interval in nanoseconds.
     */
    long frameIntervalNanos();

    /**
     * Draws the stack.
     *
     * @param canvas The drawing surface.
     */
    void render(Canvas canvas);

}
