package org.renvebex.strata.core.control.field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.renvebex.strata.core.control.field.EditHistory.Kind;

/** The rules text fields edit by: undo steps, the filters on typed and pasted text, and word boundaries. */
class TextEditingRulesTest {

    /** Records a keyboard edit made with a collapsed caret at {@code at}, ending at {@code to}. */
    private static void edit(final EditHistory history, final String before, final String after, final int at,
            final int to, final Kind kind, final long now) {
        history.record(before, after, at, at, to, to, kind, now);
    }

    @Test
    void typingUndoesByWordsAndAPauseOrABreakStartsANewStep() {
        final EditHistory history = new EditHistory();
        edit(history, "", "a", 0, 1, Kind.TYPE, 0);
        edit(history, "a", "ab", 1, 2, Kind.TYPE, 10);
        edit(history, "ab", "ab ", 2, 3, Kind.TYPE, 20);
        edit(history, "ab ", "ab c", 3, 4, Kind.TYPE, 30);
        edit(history, "ab c", "ab cd", 4, 5, Kind.TYPE, 30 + EditHistory.MERGE_MILLIS);

        assertEquals("d", history.peekUndo().inserted);
        history.undone();
        assertEquals("c", history.peekUndo().inserted);
        history.undone();
        assertEquals("ab ", history.peekUndo().inserted, "the space closed the first word with it");
        assertEquals("", history.peekUndo().undoneFrom("ab "));

        // A character typed before an equal one belongs at the caret, not where the strings first differ.
        final EditHistory same = new EditHistory();
        edit(same, "a", "aa", 0, 1, Kind.TYPE, 0);
        assertEquals(0, same.peekUndo().start);
    }

    @Test
    void backspacesGrowLeftDeletesGrowRightAndOtherEditsStandAlone() {
        final EditHistory history = new EditHistory();
        edit(history, "abcd", "abc", 4, 3, Kind.BACKSPACE, 0);
        edit(history, "abc", "ab", 3, 2, Kind.BACKSPACE, 1);
        assertEquals(2, history.peekUndo().start);
        assertEquals("cd", history.peekUndo().removed);
        assertEquals("abcd", history.peekUndo().undoneFrom("ab"));

        edit(history, "ab", "b", 0, 0, Kind.DELETE, 2);
        edit(history, "b", "", 0, 0, Kind.DELETE, 3);
        assertEquals("ab", history.peekUndo().removed);

        history.record("", "xy", 0, 0, 2, 2, Kind.OTHER, 4);
        history.record("xy", "xyz", 2, 2, 3, 3, Kind.OTHER, 5);
        assertEquals("z", history.peekUndo().inserted, "pastes never coalesce");
        assertEquals("xyz", history.peekUndo().redoneFrom("xy"));
    }

    @Test
    void aNewEditDropsTheRedoAndTheLimitKeepsTheNewest() {
        final EditHistory history = new EditHistory();
        history.record("", "a", 0, 0, 1, 1, Kind.OTHER, 0);
        history.record("a", "ab", 1, 1, 2, 2, Kind.OTHER, 0);
        history.undone();
        assertTrue(history.canRedo());
        history.record("a", "ac", 1, 1, 2, 2, Kind.OTHER, 0);
        assertFalse(history.canRedo());

        history.setLimit(1);
        assertEquals("c", history.peekUndo().inserted);
        history.undone();
        assertFalse(history.canUndo());
        history.setLimit(0);
        assertFalse(history.canRedo());
        history.record("", "a", 0, 0, 1, 1, Kind.TYPE, 0);
        assertFalse(history.canUndo());
    }

    @Test
    void fieldsFilterWhatIsTypedAndPasted() {
        assertTrue(FieldText.isTypeable('a'));
        assertFalse(FieldText.isTypeable('\t'));
        assertFalse(FieldText.isTypeable(0x2028));
        assertEquals("abcd", FieldText.singleLine("a\tb\nc\u2028d"));
        assertEquals("a\nb\nc\nd\te", FieldText.lines("a\r\nb\rc\u0085d\te\u0007"));
        assertEquals("ab", FieldText.withoutLineBreaks("a\r\nb"));
        final String clean = "clean";
        assertTrue(clean == FieldText.singleLine(clean), "clean text is returned as it is");
    }

    @Test
    void wordsAreFoundAcrossSpacesSymbolsAndLines() {
        final PlainBuffer buffer = new PlainBuffer();
        buffer.insert(0, "hello, brave  world\n\nend");
        final TextBoundaries words = new TextBoundaries(buffer);
        assertEquals(14, words.previousWordStart(19), "back over the word");
        assertEquals(7, words.previousWordStart(14), "back over spaces to the word before them");
        assertEquals(5, words.nextWordEnd(0));
        assertEquals(6, words.nextWordEnd(5), "a symbol is a word of its own");
        assertEquals(24, words.nextWordEnd(19), "line breaks are passed over");
        assertArrayEquals(new int[] {12, 14}, words.wordAround(13), "a run of spaces selects whole");
        assertArrayEquals(new int[] {7, 12}, words.wordAround(9));
        assertArrayEquals(new int[] {20, 20}, words.wordAround(20), "an empty line selects itself");
        assertArrayEquals(new int[] {21, 24}, words.wordAround(24), "the end steps onto the last word");
    }
}
