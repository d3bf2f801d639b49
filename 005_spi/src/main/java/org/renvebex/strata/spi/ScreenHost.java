package org.renvebex.strata.spi;

import java.util.Optional;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.screen.Screen;
import org.renvebex.strata.api.screen.ScreenController;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.theme.ThemeRef;

/**
 * Hosts one open screen on a surface: input, layout, rendering and frame timing.
 */
public interface ScreenHost extends InputSink {

    /**
     * The default frame rate.
     */
    public static final int DEFAULT_FRAME_RATE = 30;

    /**
     * The lowest frame rate accepted.
     */
    public static final int MIN_FRAME_RATE = 1;

    /**
     * The highest frame rate accepted.
     */
    public static final int MAX_FRAME_RATE = 1_000;

    /**
     * The component factory bound to the host.
     *
     * @return The factory.
     */
    ComponentFactory factory();

    /**
     * Opens the screen.
     *
     * @param screen The screen.
     */
    void open(Screen screen);

    /**
     * Closes whatever is open.
     */
    void close();

    /**
     * Asks the open screen to close.
     *
     * @return Whether the host has closed.
     */
    boolean requestClose();

    /**
     * The title the window should carry.
     *
     * @return The title.
     */
    Text title();

    /**
     * The open screen, if any.
     *
     * @return The screen, or nothing between screens.
     */
    Optional<Screen> screen();

    /**
     * The open screen's handle, if any.
     *
     * @return The handle, or empty.
     */
    Optional<ScreenHandle> handle();

    /**
     * Sets the controller screens opened through this host are handed.
     *
     * @param opener The controller.
     */
    void setOpener(ScreenController opener);

    /**
     * The host's base theme.
     *
     * @return The theme.
     */
    Theme theme();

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
     * The reference of the active theme, when it was selected by reference.
     *
     * @return The theme reference, or nothing.
     */
    Optional<ThemeRef> themeRef();

    /**
     * Resizes the canvas.
     *
     * @param width  The width.
     * @param height The height.
     */
    void resize(float width, float height);

    /**
     * How many of the canvas's pixels one unit spans.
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
     * Measures the open screen's preferred size at an available size.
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
     * Lays out the open screen.
     */
    void layout();

    /**
     * Draws the open screen.
     *
     * @param canvas The drawing surface.
     */
    void render(Canvas canvas);

    /**
     * Whether the backend should render a frame now.
     *
     * @return Whether a frame is owed.
     */
    boolean needsFrame();

    /**
     * The monotonic time the screen next needs service by.
     *
     * @return The due time.
     */
    long nextFrameNanos();

    /**
     * Whether a render is owed at a monotonic time.
     *
     * @param nowNanos The monotonic now.
     * @return Whether a render runs now.
     */
    boolean needsRender(long nowNanos);

    /**
     * Sets the callback the host uses to ask an external driver for a frame.
     *
     * @param request The requester.
     */
    void setFrameRequester(Runnable request);

    /**
     * Sets the frame rate, from `MIN_FRAME_RATE` to `MAX_FRAME_RATE`.
     *
     * @param framesPerSecond The frames per second.
     */
    void setFrameRate(int framesPerSecond);

    /**
     * The current frame rate.
     *
     * @return The frames per second.
     */
    int frameRate();

    /**
     * The interval between frames at the current frame rate.
     *
     * @return The interval in nanoseconds.
     */
    long frameIntervalNanos();

    /**
     * The component holding keyboard focus.
     *
     * @return The focused component, or nothing.
     */
    Optional<Component<?>> focused();

    /**
     * The component under the pointer.
     *
     * @return The hovered component, or nothing.
     */
    Optional<Component<?>> hovered();

}
