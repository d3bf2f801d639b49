/*
 * Opens windows and dialogs over a screen whose only content is a Behind label, then drives them
 * with Game's pointer and checks events, position, the open overlay list and the drawn text. The
 * open helper stores the component factory handed to the builder, so each test can create its
 * window or message box after the screen is up and show it through the overlays. The button helper
 * finds a captioned button inside a message box's window so a click can be aimed at it.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Container;
import org.renvebex.strata.api.control.attribute.popup.Closable;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.control.window.MessageBox;
import org.renvebex.strata.api.control.window.Window;
import org.renvebex.strata.api.file.FileDialog;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.text.Text;

/** Windows and dialogs — a window moved and closed, a message box answered, the file dialogs asked. */
class WindowJobsTest {

    /**
     * Captured from the builder in open; every test calls open before using it.
     */
    private ComponentFactory ui;
    private ScreenHandle handle;

    @AfterEach
    void close() {
        this.handle.close();
    }

    private void open() {
        this.handle = Game.open(ui -> {
            this.ui = ui;
            return ui.label("Behind");
        });
    }

    @Test
    void windowMovesByItsTitleBarAndClosesWithItsCloseButton() {
        open();
        final List<String> closed = new ArrayList<>();
        final Window window = this.ui.window("Tools").add(this.ui.label("Inside"))
                .onEvent(Closable.CLOSED, e -> closed.add("closed"));
        this.ui.overlays().dialog(window);
        assertTrue(Game.draw().texts().containsAll(List.of("Tools", "Inside", "x")));

        // The press lands eight pixels right of and four below the window's top-left corner,
        // inside the title bar, and the pointer is dragged in two steps of 10 by 5 before release;
        // the window must end exactly 20 right and 10 down from where it began.
        final Rect before = window.bounds();
        final float x = before.x() + 8;
        final float y = before.y() + 4;
        Game.move(x, y);
        Game.press(x, y, Game.LEFT, true);
        Game.move(x + 10, y + 5);
        Game.move(x + 20, y + 10);
        Game.press(x + 20, y + 10, Game.LEFT, false);
        Game.draw();
        assertEquals(before.x() + 20, window.bounds().x());
        assertEquals(before.y() + 10, window.bounds().y());

        // The close button sits six pixels in from the right edge of the title bar; clicking it
        // fires CLOSED once, empties the overlays and drops the window's contents from the next
        // draw.
        Game.click(window.bounds().right() - 6, window.bounds().y() + 4);
        assertEquals(List.of("closed"), closed);
        assertTrue(this.ui.overlays().open().isEmpty());
        assertFalse(Game.draw().texts().contains("Inside"));
    }

    @Test
    void messageBoxAnswersWithTheClickedButton() {
        open();
        final List<MessageBox.Result> answers = new ArrayList<>();
        final MessageBox box = this.ui.messageBox("Quit", "Leave the game?", MessageBox.Buttons.YES_NO)
                .onEvent(MessageBox.ANSWERED, e -> answers.add(e.value()));
        this.ui.overlays().dialog(box);
        assertTrue(Game.draw().texts().containsAll(List.of("Quit", "Leave the game?", "Yes", "No")));
        // Choosing No answers once with Result.NO and removes the box from the overlays.
        Game.click(button(box.window(), "No"));
        assertEquals(List.of(MessageBox.Result.NO), answers);
        assertTrue(this.ui.overlays().open().isEmpty());
    }

    @Test
    void fileDialogsAnswerEmptyWhereTheGameOffersNone() {
        open();
        assertFalse(this.ui.fileDialogs().isSupported());
        final FileDialog dialog = FileDialog.of(Text.of("Open world")).withFilter(Text.of("Worlds"), "dat");
        // join waits for the returned future; with no file dialog support the answer is an empty
        // Optional rather than a path.
        assertEquals(Optional.<Path>empty(), this.ui.fileDialogs().open(dialog).join());
    }

    /** The button captioned {@code caption} in the tree under {@code root}. */
    private static Button button(final Component<?> root, final String caption) {
        // Searches depth-first in child order, checking a node before its children, so the first
        // matching caption wins; the result is null when no button in the tree has that plain
        // text.
        if (root instanceof Button button && button.text().plain().equals(caption)) {
            return button;
        }
        if (root instanceof Container<?> container) {
            for (final Component<?> child : container.children()) {
                final Button found = button(child, caption);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
