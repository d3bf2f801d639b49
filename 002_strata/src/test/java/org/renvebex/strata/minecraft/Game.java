package org.renvebex.strata.minecraft;

import java.io.File;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.fml.ModList;
import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.screen.Screen;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.neoforge.StrataNeoForge;

/**
 * The game client for tests: starts the stand-in game, loads the strata mod as the loader does, and plays the
 * player's part on the open screen with the game's own input numbers (HID key codes, buttons from 1).
 */
final class Game {

    /**
     * Mouse buttons count from 1, so the right button is 3, not 1 as in zero-based numbering.
     */
    static final int LEFT = 1;
    static final int RIGHT = 3;
    /**
     * Key numbers are HID usage codes, not the game's own key constants; only ESCAPE is taken from
     * KeyEvent.
     */
    static final int ENTER = 40;
    static final int ESCAPE = KeyEvent.ESCAPE;
    static final int TAB = 43;
    static final int DOWN = 81;
    static final int UP = 82;

    /**
     * The first use of this class starts the game with only the strata mod loaded, and every test
     * in the JVM shares that one instance.
     */
    static final Minecraft MC = start(List.of("strata"));

    private Game() {
    }

    /**
     * The order follows the loader: the game exists, then the mod list is set, then the mod is
     * constructed. The constructor sees the list, which is how SpongeInstallTest switches it to
     * the Sponge path.
     */
    static Minecraft start(final List<String> mods) {
        final Minecraft minecraft = Minecraft.create(new File("target/run"));
        ModList.get().setLoaded(mods);
        new StrataNeoForge();
        return minecraft;
    }

    /** Opens a screen through the toolkit and lets the game show it. */
    static ScreenHandle open(final Screen screen) {
        final ScreenHandle handle = Strata.screens().open(screen);
        // Without the tick the opened screen is not yet the one the game shows.
        MC.tick();
        return handle;
    }

    /** Closes the screen a test opened, if it opened one, and lets the game take it down. */
    static void close(final ScreenHandle handle) {
        if (handle != null) {
            handle.close();
            MC.tick();
        }
    }

    /** The screen the game shows. */
    static StrataScreen screen() {
        // Returns null when no screen is shown, and throws ClassCastException when a screen of
        // another kind is shown.
        return (StrataScreen) MC.gui.screen();
    }

    /** Draws one frame of the open screen, with the pointer at x, y. */
    static GuiGraphicsExtractor draw(final int x, final int y) {
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(MC);
        // Partial tick 0 draws the frame at the start of a tick. The returned graphics carry the
        // drawn texts and image for assertions.
        MC.gui.screen().extractRenderState(graphics, x, y, 0.0f);
        MC.tick();
        return graphics;
    }

    static GuiGraphicsExtractor draw() {
        return draw(0, 0);
    }

    static void move(final float x, final float y) {
        MC.gui.screen().mouseMoved(x, y);
        MC.tick();
    }

    static void press(final float x, final float y, final int button, final boolean down) {
        final MouseButtonEvent event = new MouseButtonEvent(x, y, button, 0);
        if (down) {
            MC.gui.screen().mouseClicked(event, false);
        } else {
            MC.gui.screen().mouseReleased(event);
        }
        MC.tick();
    }

    /**
     * Moves the pointer first, so hover state matches the click as it would for a player.
     */
    static void click(final float x, final float y, final int button) {
        move(x, y);
        press(x, y, button, true);
        press(x, y, button, false);
    }

    static void click(final float x, final float y) {
        click(x, y, LEFT);
    }

    /** Clicks the middle of a component, drawing a frame first so its bounds are laid out. */
    static void click(final Component<?> component) {
        draw();
        final Rect bounds = component.bounds();
        click(bounds.x() + bounds.width() / 2, bounds.y() + bounds.height() / 2);
    }

    static void scroll(final float x, final float y, final double amount) {
        // Horizontal amount 0. A negative vertical amount scrolls content down: in the tests, -1
        // adds one rate to the scroll offset.
        MC.gui.screen().mouseScrolled(x, y, 0, amount);
        MC.tick();
    }

    /** Presses and releases a key through the keyboard, as the game passes it to the screen. */
    static void key(final int key, final int modifiers) {
        // Press and release both reach the screen before the single tick.
        MC.keyboardHandler.keyPress(new KeyEvent(key, modifiers));
        MC.keyboardHandler.keyRelease(new KeyEvent(key, modifiers));
        MC.tick();
    }

    static void key(final int key) {
        key(key, 0);
    }

    static void type(final String text) {
        // Goes by code point, so a character outside the BMP arrives as one event rather than two
        // surrogate halves.
        text.codePoints().forEach(c -> MC.keyboardHandler.charTyped(new CharacterEvent(c)));
        MC.tick();
    }
}
