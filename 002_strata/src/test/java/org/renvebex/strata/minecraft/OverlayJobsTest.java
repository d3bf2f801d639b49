/*
 * Opens a popup, a dialog and a toast over one screen in turn, using the screen's factory caught
 * while building it. A white backdrop lets a sampled pixel show whether the dialog's dimming is
 * drawn. A press counter on the base button shows whether clicks reach the screen beneath. A
 * screen reset before and after the test keeps it apart from the others.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.control.display.Label;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.overlay.Overlay;
import org.renvebex.strata.api.theme.Paint;

/** Popups, dialogs and toasts open over the screen, take or block the player's input, and close. */
class OverlayJobsTest {

    /** Each test starts and ends with no screen shown, so no stack is left for the next. */
    @BeforeEach
    @AfterEach
    void closeScreens() {
        Game.MC.gui.setScreen(null);
    }

    @Test
    void popupDialogAndToastOpenAndClose() throws InterruptedException {
        final AtomicInteger pressed = new AtomicInteger();
        final ComponentFactory[] factory = new ComponentFactory[1];
        final Button[] base = new Button[1];
        Game.open(ui -> {
            factory[0] = ui;
            // A white fill over the whole screen gives the pixel at 300, 200 a known colour to
            // compare against.
            return ui.absolutePanel().setBackground(Paint.solid(0xFFFFFFFF)).setAnchor(Anchor.FILL).add(base[0] = ui.button("Base").onEvent(Button.PRESSED, e -> pressed.incrementAndGet()), 0, 0);
        });
        final ComponentFactory ui = factory[0];
        final int before = Game.draw().image().getRGB(300, 200);

        final Label popupText = ui.label("Popup");
        // Anchored at a rect 10 high from y 10, the popup's content starts at y 20, right below
        // the anchor.
        final Overlay popup = ui.overlays().popup(popupText, new Rect(10, 10, 20, 10));
        assertTrue(Game.draw().texts().contains("Popup"));
        assertEquals(List.of(10f, 20f), List.of(popupText.bounds().x(), popupText.bounds().y()), "the popup opens below its anchor");
        assertSame(popup, ui.overlays().of(popupText).orElseThrow());
        // The click lands outside the popup and closes it without pressing the button.
        Game.click(base[0]);
        assertFalse(popup.isOpen(), "a press outside closes the popup");
        assertEquals(0, pressed.get(), "and is swallowed");

        final Button ok = ui.button("Ok");
        final Overlay dialog = ui.overlays().dialog(ui.stackPanel().add(ok));
        assertTrue(ok.isFocused(), "the dialog takes the focus");
        assertNotEquals(before, Game.draw().image().getRGB(300, 200), "the backdrop dims the screen");
        // While the dialog is open, the click on the base button is blocked.
        Game.click(base[0]);
        assertEquals(0, pressed.get(), "the dialog blocks the screen beneath");
        Game.key(Game.ESCAPE);
        assertFalse(dialog.isOpen(), "ESCAPE closes the dialog");
        assertTrue(Game.screen().isOpen(), "and not the screen");
        // With the dialog closed the backdrop is gone, so the pixel is white again.
        assertEquals(before, Game.draw().image().getRGB(300, 200));

        // The toast closes after 300, and the 350 sleep gives it 50 more.
        final Overlay toast = ui.overlays().toast(ui.label("Toast"), 300);
        assertTrue(Game.draw().texts().contains("Toast"));
        Thread.sleep(350);
        // A frame is drawn after the wait so the expired toast is closed before the check.
        Game.draw();
        assertFalse(toast.isOpen(), "the toast closed when its time ran out");
        // No overlay is left open.
        assertEquals(List.of(), ui.overlays().open());
    }
}
