/*
 * Opens a screen holding a label and a button, then checks that it becomes Minecraft's current
 * screen and that both texts are drawn. A click on the button fires exactly one PRESSED event.
 * Escape closes the screen, leaving no screen and a closed handle.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.screen.ScreenHandle;

/** The mod installs the toolkit on Minecraft; a screen opens, draws, takes a click and closes with Escape. */
class StrataScreenTest {

    @Test
    void opensDrawsClicksAndClosesWithEscape() {
        final AtomicInteger pressed = new AtomicInteger();
        final Button[] button = new Button[1];
        final ScreenHandle handle = Game.open(ui -> {
            button[0] = ui.button("Press me").onEvent(Button.PRESSED, e -> pressed.incrementAndGet());
            return ui.stackPanel().add(ui.label("Hello")).add(button[0]);
        });
        assertTrue(handle.isOpen());
        // The toolkit's screen is the one Minecraft shows.
        assertSame(Game.screen(), Game.MC.gui.screen());

        final GuiGraphicsExtractor frame = Game.draw();
        assertTrue(frame.texts().contains("Hello"), frame.texts().toString());
        assertTrue(frame.texts().contains("Press me"), frame.texts().toString());

        Game.click(button[0]);
        assertTrue(pressed.get() == 1, "the click pressed the button");

        // Escape on the only screen closes it outright, leaving Minecraft with no screen.
        Game.key(Game.ESCAPE);
        assertNull(Game.MC.gui.screen());
        assertFalse(handle.isOpen());
    }
}
