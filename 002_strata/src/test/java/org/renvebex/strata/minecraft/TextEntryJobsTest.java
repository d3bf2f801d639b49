/*
 * Types into a text box, a password box and a text area through Game's keys and the game's
 * clipboard. The text box is checked for caret, selection, copy, paste, undo, cut and validation.
 * The password box must keep its text off the clipboard and draw it masked. The text area must
 * split lines, normalise pasted line breaks and move the caret between lines.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.control.field.PasswordTextBox;
import org.renvebex.strata.api.control.field.TextArea;
import org.renvebex.strata.api.control.field.TextBox;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.text.Text;

/** Text entry through the game's keyboard and clipboard: text box, password box and text area. */
class TextEntryJobsTest {

    /**
     * Set by each test and closed after it.
     */
    private ScreenHandle handle;

    /**
     * Key codes sent through Game.key; SHIFT and CONTROL are modifier bit masks, OR-ed together
     * for Shift+Ctrl.
     */
    private static final int A = 4;
    private static final int C = 6;
    private static final int V = 25;
    private static final int X = 27;
    private static final int Z = 29;
    private static final int BACKSPACE = 42;
    private static final int LEFT = 80;
    private static final int HOME = 74;
    private static final int END = 77;
    private static final int SHIFT = 0x3;
    private static final int CONTROL = 0xC0;

    @AfterEach
    void close() {
        this.handle.close();
    }

    @Test
    void textBoxTypesSelectsCopiesPastesUndoesAndValidates() {
        final TextBox[] box = new TextBox[1];
        final List<String> edited = new ArrayList<>();
        this.handle = Game.open(ui -> {
            // The validator fails on any space, so "hello world" is invalid until the text loses
            // its space.
            box[0] = ui.textBox().setValidator(b -> b.text().contains(" ")
                    ? Validation.error(Text.of("no spaces")) : Validation.VALID);
            box[0].onEvent(TextBox.EDITED, e -> edited.add(e.value()));
            return ui.stackPanel().add(box[0]);
        });
        Game.click(box[0]);
        Game.type("hello world");
        assertEquals(11, box[0].caret());
        assertFalse(box[0].validation().isValid());

        // With the caret at 11, five Shift+LEFT presses select offsets 6..11, "world".
        for (int i = 0; i < 5; i++) {
            Game.key(LEFT, SHIFT);
        }
        assertEquals("world", box[0].selectedText());
        Game.key(C, CONTROL);
        assertEquals("world", Game.MC.keyboardHandler.getClipboard());
        // HOME collapses the selection to offset 0, so the paste inserts in front: "world" +
        // "hello world".
        Game.key(HOME);
        Game.key(V, CONTROL);
        assertEquals("worldhello world", box[0].text());
        // Ctrl+Z undoes the whole paste as one step.
        Game.key(Z, CONTROL);
        assertEquals("hello world", box[0].text());
        Game.key(A, CONTROL);
        Game.key(X, CONTROL);
        assertEquals("", box[0].text());
        assertEquals("hello world", Game.MC.keyboardHandler.getClipboard());

        // Pasting "ok\n" leaves "ok" in the single-line box, since one backspace then yields "o",
        // which has no space and so is valid.
        Game.MC.keyboardHandler.setClipboard("ok\n");
        Game.key(V, CONTROL);
        Game.key(BACKSPACE);
        assertEquals("o", box[0].text());
        assertTrue(box[0].validation().isValid());
        assertEquals("o", edited.getLast());
        assertTrue(Game.draw().texts().contains("o"), "the box draws its text");
    }

    @Test
    void passwordBoxMasksAndKeepsTheSecretOffTheClipboard() {
        final PasswordTextBox[] box = new PasswordTextBox[1];
        this.handle = Game.open(ui -> {
            box[0] = ui.passwordTextBox();
            return ui.stackPanel().add(box[0]);
        });
        // With all text selected, copy and cut leave the clipboard at "before" and the text at
        // "secret".
        Game.click(box[0]);
        Game.type("secret");
        Game.MC.keyboardHandler.setClipboard("before");
        Game.key(A, CONTROL);
        Game.key(C, CONTROL);
        Game.key(X, CONTROL);
        assertEquals("before", Game.MC.keyboardHandler.getClipboard());
        assertEquals("secret", new String(box[0].copyPassword()));
        // Six characters draw as six asterisks.
        List<String> texts = Game.draw().texts();
        assertTrue(texts.contains("******"), texts.toString());
        assertFalse(texts.contains("secret"), texts.toString());

        // The selection still covers all the text, so the paste replaces "secret" with "before".
        Game.key(V, CONTROL);
        assertEquals("before", new String(box[0].copyPassword()));
        box[0].setRevealed(true);
        texts = Game.draw().texts();
        assertTrue(texts.contains("before"), texts.toString());
    }

    @Test
    void textAreaBreaksLinesPastesLinesAndMovesTheCaretBetweenThem() {
        final TextArea[] area = new TextArea[1];
        this.handle = Game.open(ui -> {
            area[0] = ui.textArea();
            return ui.stackPanel().add(area[0]);
        });
        Game.click(area[0]);
        Game.type("one");
        Game.key(Game.ENTER);
        Game.type("two");
        assertEquals("one\ntwo", area[0].text());
        assertEquals(2, area[0].lineCount());
        Game.key(Game.UP);
        assertEquals(0, area[0].lineOf(area[0].caret()));
        Game.key(END, SHIFT | CONTROL);
        assertEquals("\ntwo", area[0].selectedText());

        // The paste replaces that selection, and its CRLF breaks become plain \n, giving three
        // lines.
        Game.MC.keyboardHandler.setClipboard("\r\nsix\r\nten");
        Game.key(V, CONTROL);
        assertEquals("one\nsix\nten", area[0].text());
        assertEquals(3, area[0].lineCount());
        final List<String> texts = Game.draw().texts();
        assertTrue(texts.containsAll(List.of("one", "six", "ten")), texts.toString());
    }
}
