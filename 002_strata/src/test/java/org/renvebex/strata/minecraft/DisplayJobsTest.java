/*
 * Opens toolkit screens in the game, draws frames and checks the drawn texts, pixel colours and
 * component bounds. One test stacks six display components under a label and checks what each
 * draws, then closes the info bar with a click. Two tests open screens with a theme whose tooltip
 * delay is overridden, and hover to make tooltips show. Each test keeps its handle in a field,
 * which the after-each hook closes.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.display.InfoBar;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.screen.Screen;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.theme.ThemeRef;

/** The display components draw what they hold; a hovered component shows its tooltip after its delay. */
class DisplayJobsTest {

    /**
     * Null until a test opens a screen; Game.close skips a null handle.
     */
    private ScreenHandle handle;

    @AfterEach
    void close() {
        Game.close(this.handle);
    }

    /** Opens a screen through the toolkit with a theme of its own, once the game runs. */
    static ScreenHandle open(final Screen screen, final ThemeRef theme) {
        // The first tick lets the game run before the toolkit opens the screen, and the second
        // lets the game show it. Unlike Game.open, this passes a theme, which the tooltip tests
        // use to set the delay.
        Game.MC.tick();
        final ScreenHandle opened = Strata.screens().open(screen, theme);
        Game.MC.tick();
        return opened;
    }

    @Test
    void displayComponentsDrawTheirContent() {
        // A lambda cannot assign a local, so the built components are kept in this array, in the
        // order they are later added to the stack.
        final Component<?>[] parts = new Component<?>[6];
        this.handle = Game.open(ui -> {
            parts[0] = ui.image(SpriteId.of("minecraft", "widget/button")).setImageSize(20, 10);
            parts[1] = ui.avatar().setName("Steve Miner");
            parts[2] = ui.infoBar(InfoBar.Severity.WARNING, "Careful", "Lava ahead");
            parts[3] = ui.progressBar().setValue(0.5).setText(Text.of("Half"));
            parts[4] = ui.separator();
            parts[5] = ui.busyIndicator("Loading");
            final var panel = ui.stackPanel().add(ui.label("Status"));
            // The parts go in after the label, so the image is the stack's second child. Its
            // expected y of 9 is where the label's space ends.
            List.of(parts).forEach(panel::add);
            return panel;
        });
        final GuiGraphicsExtractor frame = Game.draw();
        // The avatar draws the initials of its name, so "Steve Miner" shows as "SM". The message
        // prints all the drawn texts if one is missing.
        assertTrue(frame.texts().containsAll(List.of("Status", "SM", "Careful", "Lava ahead", "Half", "Loading")),
                frame.texts().toString());
        assertEquals(new Rect(0, 9, 20, 10), parts[0].bounds(), "the image at its size, under the label");
        final Rect bar = parts[3].bounds();
        // With the value at 0.5 the left half is filled, so a point a quarter across falls in the
        // fill and one three quarters across falls in the track. For a bar at x 0 that is 100
        // wide, these are x 25 and x 75.
        final int middle = (int) (bar.y() + bar.height() / 2);
        assertEquals(0xFF2E7D32, frame.image().getRGB((int) (bar.x() + bar.width() / 4), middle), "progress.fill");
        assertEquals(0xFF1B1C1F, frame.image().getRGB((int) (bar.x() + bar.width() * 3 / 4), middle), "progress.track");
        final Rect line = parts[4].bounds();
        // The separator takes its parent stack's full width.
        assertEquals(parts[4].parent().orElseThrow().bounds().width(), line.width(), "the separator stretches");
        assertEquals(0xFF3C3F44, frame.image().getRGB((int) line.x() + 5, (int) line.y()), "in the separator paint");

        final Rect info = parts[2].bounds();
        // The point 12 units in from the info bar's right edge, at half its height, is where the
        // assertion expects its close x.
        Game.click(info.right() - 12, info.y() + info.height() / 2);
        assertFalse(((InfoBar) parts[2]).isOpen(), "its x closed the info bar");
        assertFalse(Game.draw().texts().contains("Careful"));
    }

    @Test
    void gameItemShowsAsAnImageWithItsCountAndTooltip() {
        final Component<?>[] image = new Component<?>[1];
        // A stack of 5 diamonds, with a zero tooltip delay so hovering shows the tooltip at once.
        this.handle = open(ui -> image[0] = ui.image(new ItemStack(Identifier.fromNamespaceAndPath("minecraft", "diamond"), 5)),
                ThemeRef.platform().override("tooltip.delay", 0f));
        // The count is the only text the item draws.
        assertEquals(List.of("5"), Game.draw().texts(), "the stack's count");
        assertEquals(16, image[0].bounds().width(), "an item's size");
        Game.move(4, 4);
        assertTrue(Game.draw().texts().contains("Diamond"), "the item's own tooltip");
    }

    @Test
    void hoveredLabelShowsItsTooltipAfterTheDelay() throws InterruptedException {
        final Component<?>[] label = new Component<?>[1];
        this.handle = open(ui -> label[0] = ui.label("Hover me").setTooltip("A hint"),
                ThemeRef.platform().override("tooltip.delay", 200f));
        // A first frame lays out the label so its bounds can be read.
        Game.draw();
        Game.move(label[0].bounds().x() + 2, label[0].bounds().y() + 2);
        assertFalse(Game.draw().texts().contains("A hint"), "no tooltip before the delay");
        // Waiting 250 goes 50 past the 200 delay set above.
        Thread.sleep(250);
        Game.draw();
        assertTrue(Game.draw().texts().contains("A hint"), "the tooltip after the delay");
        // The point 300, 200 lies away from the label.
        Game.move(300, 200);
        assertFalse(Game.draw().texts().contains("A hint"), "gone when the pointer leaves");
    }
}
