/*
 * Draws labels and checks rich text spans for colour by sampling pixels. It checks that
 * translations and plurals follow whatever language is injected into the game, including a redraw
 * of the open screen after a change. It checks that label bounds match the game font's metrics and
 * scale with text size. A screen handle field lets each test's screen be closed afterwards.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.control.display.Label;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextStyle;

/** Rich text and its styles, translations and plurals from the game's language, and text metrics. */
class TextJobsTest {

    private ScreenHandle handle;

    @AfterEach
    void close() {
        Game.close(this.handle);
    }

    @Test
    void richTextDrawsEachSpanInItsStyle() {
        final Label[] label = new Label[1];
        // Three spans: "Red" in red, " and " with no colour of its own, and underlined "blue".
        this.handle = Game.open(ui -> label[0] = ui.label(Text.builder().color("Red", 0xFFFF0000).append(" and ")
                .append(Text.of("blue").color(0xFF0000FF).underline()).build()));
        final GuiGraphicsExtractor frame = Game.draw();
        assertTrue(frame.texts().containsAll(List.of("Red", " and ", "blue")), frame.texts().toString());
        final Rect at = label[0].bounds();
        assertTrue(hasShadeOf(frame.image(), at, 0xFF0000), "red is drawn");
        assertTrue(hasShadeOf(frame.image(), at, 0x0000FF), "blue is drawn");
        // The uncoloured span takes the 0xE0E0E0 text colour.
        assertTrue(hasShadeOf(frame.image(), at, 0xE0E0E0), "the rest takes label.text");
    }

    @Test
    void translationsAndPluralsFollowTheGameLanguage() {
        final Language before = Language.getInstance();
        // Keys ending in .one and .other give the plural forms; a count of 1 picks .one, 3 picks
        // .other.
        Language.inject(new Language(Map.of("jobse.hello", "Hello %s", "jobse.apples.one", "%s apple",
                "jobse.apples.other", "%s apples")));
        try {
            this.handle = Game.open(ui -> ui.stackPanel()
                    .add(ui.label(Text.translatable("jobse.hello", "Alex")))
                    .add(ui.label(Text.plural("jobse.apples", 1, 1)))
                    .add(ui.label(Text.plural("jobse.apples", 3, 3)))
                    .add(ui.label(Text.translatable("strata.button.cancel"))));
            // strata.button.cancel shows "Cancel" here; after the next inject, which adds
            // gui.cancel, it shows the game's "Annuler".
            assertEquals(List.of("Hello Alex", "1 apple", "3 apples", "Cancel"), Game.draw().texts());
            Language.inject(new Language(Map.of("jobse.hello", "Bonjour %s", "jobse.apples.one", "%s pomme",
                    "jobse.apples.other", "%s pommes", "gui.cancel", "Annuler")));
            assertEquals(List.of("Bonjour Alex", "1 pomme", "3 pommes", "Annuler"), Game.draw().texts(),
                    "a newly loaded language redraws the open screen, the game's own words for Strata's buttons");
        } finally {
            // Restores the game's language so later tests see their usual words.
            Language.inject(before);
        }
    }

    @Test
    void sizedTextMeasuresScaledFromTheFont() {
        final Label[] label = new Label[2];
        this.handle = Game.open(ui -> ui.stackPanel()
                .add(label[0] = ui.label("Metrics"))
                .add(label[1] = ui.label("Metrics").setStyle(TextStyle.DEFAULT.withSize(18))));
        Game.draw();
        // The default style measures like the game font: its line height and its width of the
        // string.
        assertEquals(Game.MC.font.lineHeight, label[0].bounds().height(), 0.01);
        assertEquals(Game.MC.font.width("Metrics"), label[0].bounds().width(), 0.01);
        // Size 18 doubles both height and width of the default label, as asserted.
        assertEquals(2 * label[0].bounds().height(), label[1].bounds().height(), 0.01);
        assertEquals(2 * label[0].bounds().width(), label[1].bounds().width(), 0.01);
    }

    /** Whether a pixel in the area is the colour darkened (glyph edges are blended with the black behind them). */
    private static boolean hasShadeOf(final BufferedImage image, final Rect area, final int rgb) {
        for (int y = (int) area.y(); y < area.bottom(); y++) {
            for (int x = (int) area.x(); x < area.right(); x++) {
                final int pixel = image.getRGB(x, y);
                // k and c are the channel sums of pixel and colour; the pixel must be at least
                // half as bright, and each channel within 2 of the colour's channel scaled by k /
                // c. For 0xFF0000 (c 255) and pixel 0x800000 (k 128), red must be near 128 and
                // green and blue near 0, so it matches.
                final float k = (pixel & 0xFF) + (pixel >> 8 & 0xFF) + (pixel >> 16 & 0xFF);
                final float c = (rgb & 0xFF) + (rgb >> 8 & 0xFF) + (rgb >> 16 & 0xFF);
                boolean shade = k >= c / 2;
                // Shifts 0, 8 and 16 cover blue, green and red; alpha is ignored.
                for (int shift = 0; shift < 24 && shade; shift += 8) {
                    shade = Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF) * k / c) <= 2;
                }
                if (shade) {
                    return true;
                }
            }
        }
        return false;
    }
}
