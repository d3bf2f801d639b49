package org.renvebex.strata.core.control.field;

import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.Environment;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.core.layout.Flow;

// A caret, an anchor and the handling of pointers and keys for an editable text field: a
// selection between the two, navigated by characters, words, rows and lines, edited, cut,
// copied and pasted, and dragged out of the text.
//
// It knows the buffer, where words break and, through Rows, where rows and lines are. Edits and
// clipboard work go to the host, and caret moves are reported to it once settled.
final class TextEditor {

    // What the editor asks of the control that owns it.
    interface Host {

        Environment environment();

        boolean rightToLeft();

        // Asks for a repaint after the given delay.
        void repaintAfter(long delayMillis);

        boolean isReadOnly();

        boolean allowsCopy();

        // Whether a press on the selection may pull it into a drag.
        default boolean dragsText() {
            return false;
        }

        void selectAll();

        void type(int selectionStart, int selectionEnd, int codePoint);

        void delete(int selectionStart, int selectionEnd, EditHistory.Kind kind);

        void paste(int selectionStart, int selectionEnd);

        void copy(int selectionStart, int selectionEnd);

        boolean undo();

        boolean redo();

        // Called before a key moves the caret.
        void beforeMove();

        // The caret has moved - the difference, offered to whatever listens for it.
        void caretMoved(int previousAnchor, int previousCaret, int newAnchor, int newCaret);
    }

    // The rows of a wrapped field answer for the row itself — where they begin and end, what
    // sits above and below, how tall a page is; a single-row field has none.
    interface Rows {

        int rowStart(int index);

        int rowEnd(int index);

        int lineStart(int index);

        int lineEnd(int index);

        float caretX();

        int indexAt(int rowDelta, float x);

        int pageRows();
    }

    private final EditBuffer buffer;
    private final TextBoundaries boundaries;
    private final Host host;
    private final Rows rows;
    private final Runnable onMoved;

    private int caret;
    private int anchor;
    private int reportedCaret;
    private int reportedAnchor;
    private long blinkStart;

    // The column an up or a down would come back to, held across the rows it passes — the caret's
    // own x would forget it early, wherever the row beneath runs short of it.
    private float goal;

    // A word drag, keeping the first word and reaching for words beneath the pointer as it moves.
    private boolean wordDrag;
    private int dragWordStart;
    private int dragWordEnd;

    // Whether the press that gave focus selects the whole text, whether the last press did so,
    // and where the last press landed.
    private boolean pressSelectsAll;
    private boolean allFromPress;
    private int pressIndex;

    // Whether a press came down on the selection — which a drag pulls out, and which lets go into
    // a caret when it does not.
    private boolean pressInSelection;

    // The range being dragged out of this field's text, -1 when none, and where a drop would land.
    private int dragFrom = -1;
    private int dragTo = -1;
    private int dropIndex = -1;

    TextEditor(EditBuffer buffer, TextBoundaries boundaries, Host host, Rows rows, Runnable onMoved) {
        this.buffer = buffer;
        this.boundaries = boundaries;
        this.host = host;
        this.rows = rows;
        this.onMoved = onMoved;
        this.goal = Float.NaN;
    }

    // The caret and the anchor, as they stand.
    int caret() {
        return caret;
    }

    int anchor() {
        return anchor;
    }

    int selectionStart() {
        return Math.min(anchor, caret);
    }

    int selectionEnd() {
        return Math.max(anchor, caret);
    }

    boolean hasSelection() {
        return anchor != caret;
    }

    // Sets where the caret and the anchor stand, snapped to the boundaries the text allows.
    void select(int anchor, int caret) {
        // Both ends are snapped independently, so the resulting selection may be wider than the
        // one asked for.
        this.anchor = boundaries.snap(anchor);
        this.caret = boundaries.snap(caret);

        goal = Float.NaN;
        moved();
    }

    void selectAll() {
        anchor = 0;
        caret = buffer.length();

        goal = Float.NaN;
        moved();
    }

    // A caret alone at the index, without snapping or notifying.
    void place(int index) {
        caret = index;
        anchor = index;
        goal = Float.NaN;
    }

    // Sets the caret and the anchor back as given, without snapping or notifying.
    void restore(int anchor, int caret) {
        this.anchor = anchor;
        this.caret = caret;
    }

    // Keeps a stored caret inside the text, whatever has passed over it.
    void clamp() {
        // Lowering a value past the end down to length keeps selectionStart and selectionEnd
        // inside the buffer after text shrinks.
        caret = Math.min(caret, buffer.length());
        anchor = Math.min(anchor, buffer.length());
    }

    // Notifies the host when the caret or the anchor differs from what was last reported, so a
    // drag or a run of keys is reported once rather than at each step.
    void settle() {
        if (caret == reportedCaret && anchor == reportedAnchor) {
            return;
        }

        final int previousAnchor = reportedAnchor;
        final int previousCaret = reportedCaret;

        reportedAnchor = anchor;
        reportedCaret = caret;

        host.caretMoved(previousAnchor, previousCaret, anchor, caret);
    }

    // Marks the current selection as reported without notifying.
    void settleQuietly() {
        reportedAnchor = anchor;
        reportedCaret = caret;
    }

    // Restarts the caret's blink and notifies the owner.
    void moved() {
        blinkStart = host.environment().millis();
        onMoved.run();
    }

    // Lets go of the column an up or a down would return to.
    void forgetGoal() {
        goal = Float.NaN;
    }

    // Whether the caret glows at this instant, as the beat of the blink falls.
    boolean caretShown(long periodMillis) {
        // Even and odd periods since the last move alternate shown and hidden; with a 500 ms
        // period, 0..499 ms after a move shows, 500..999 hides. A non-positive period would divide
        // by zero here.
        return ((host.environment().millis() - blinkStart) / periodMillis) % 2 == 0;
    }

    // Milliseconds until the caret's blink next changes.
    long untilBlink(long periodMillis) {
        // floorMod keeps the remainder in 0..period-1 even if the clock reads earlier than
        // blinkStart; at 1300 ms since the move with a 500 ms period, this gives 200.
        return periodMillis - Math.floorMod(host.environment().millis() - blinkStart, periodMillis);
    }

    // Moves the caret, growing the selection from the anchor when the shift is held.
    private void moveTo(int index, boolean extend) {
        host.beforeMove();

        caret = boundaries.snap(index);
        if (!extend) {
            anchor = caret;
        }

        goal = Float.NaN;
        moved();
    }

    void focusGained(boolean selectAll, boolean fromPress) {
        pressSelectsAll = selectAll && fromPress;

        // A focus gain without select-all leaves a collapsed caret at the end of the text.
        anchor = selectAll ? 0 : buffer.length();
        caret = buffer.length();

        moved();
    }

    // With the focus gone, no press claims a select-all any longer.
    void focusLost() {
        pressSelectsAll = false;
        allFromPress = false;
    }

    void cancelPress() {
        pressSelectsAll = false;
    }

    // A press, at the glyph it came down on: a press on the selection waits for a release or a
    // drag, a double press selects a word, a triple press a line, and a single press moves the
    // caret.
    void press(PointerButtonEvent event, int index) {
        wordDrag = false;
        pressInSelection = false;

        // Only a plain single press strictly inside a non-empty selection is held back, and not
        // one that focus turned into a select-all. A press on either edge of the selection falls
        // through and places the caret as usual.
        if (event.clicks() == 1 && !event.modifiers().shift() && !pressSelectsAll && host.dragsText() && hasSelection() && index > selectionStart() && index < selectionEnd()) {
            pressInSelection = true;
            pressIndex = index;

            goal = Float.NaN;
            event.consume();
            return;
        }

        // The select-all a focusing press earned is spent on this press, whatever it turns out to
        // be; a shift press or a multi-click gives it up.
        allFromPress = pressSelectsAll && event.clicks() == 1 && !event.modifiers().shift();
        pressSelectsAll = false;
        pressIndex = index;

        switch (event.clicks()) {
            case 1 -> {
                if (allFromPress) {
                    anchor = 0;
                    caret = buffer.length();
                } else {
                    caret = index;
                    if (!event.modifiers().shift()) {
                        anchor = index;
                    }
                }
            }
            case 2 -> {
                final int[] word = boundaries.wordAround(index);

                anchor = word[0];
                caret = word[1];

                wordDrag = true;
                dragWordStart = word[0];
                dragWordEnd = word[1];
            }
            default -> {
                // Without rows, a triple press selects the whole text, since a single-row field is
                // one line.
                anchor = this.rows == null ? 0 : this.rows.lineStart(index);
                caret = this.rows == null ? buffer.length() : this.rows.lineEnd(index);
            }
        }

        goal = Float.NaN;
        moved();
        event.consume();
    }

    // A drag to wherever the pointer has come to, reaching out a word at a time while one has
    // been taken.
    void drag(DragEvent event, int index) {
        if (wordDrag) {
            // Before the word the drag began on, the selection runs back from its end; otherwise
            // forward from its start.
            final int[] word = boundaries.wordAround(index);
            // The first word stays selected in both directions: going backward, the anchor sits at
            // its end; going forward, the anchor sits at its start, and the caret never falls
            // short of its end.
            if (word[0] < dragWordStart) {
                anchor = dragWordEnd;
                caret = word[0];
            } else {
                anchor = dragWordStart;
                caret = Math.max(word[1], dragWordEnd);
            }
        } else {
            if (allFromPress) {
                // A drag after a select-all press starts a fresh selection where the press landed.
                allFromPress = false;

                // The anchor moves only on the first drag step after such a press; later steps
                // just move the caret.
                anchor = pressIndex;
            }

            caret = index;
        }

        goal = Float.NaN;
        moved();
        event.consume();
    }

    // Whether the press lying in wait has come out into a drag, pulling the selection out of the
    // text instead of letting the press go.
    boolean startDrag() {
        if (!pressInSelection) {
            return false;
        }

        // The waiting press is used up, so a later release will not collapse the selection that is
        // now being dragged.
        pressInSelection = false;

        dragFrom = selectionStart();
        dragTo = selectionEnd();
        return true;
    }

    // A press that came down on the selection and let go where it stood: the caret putting itself
    // where the press fell, the selection collapsed to it.
    void release() {
        if (pressInSelection) {
            pressInSelection = false;

            // Only a press that never became a drag gets here. The selection collapses at the
            // glyph the press came down on, not where it was let go.
            anchor = pressIndex;
            caret = pressIndex;

            goal = Float.NaN;
            moved();
        }
    }

    // The bounds of the selection being dragged out of this field's text, -1 when none.
    int dragFrom() {
        return dragFrom;
    }

    int dragTo() {
        return dragTo;
    }

    // Forgets the dragged range.
    void dragEnded() {
        dragFrom = -1;
        dragTo = -1;
    }

    // Whether an index lies strictly within the range being dragged, where a drop would put back
    // the very text it took.
    boolean insideDrag(int index) {
        // Either edge of the dragged range counts as outside, so a drop right at either end is
        // still allowed.
        return dragFrom >= 0 && index > dragFrom && index < dragTo;
    }

    int dropIndex() {
        return dropIndex;
    }

    // Moves the drop marker, notifying the owner when it changes.
    void showDrop(int index) {
        if (index != dropIndex) {
            dropIndex = index;

            onMoved.run();
        }
    }

    // Whether the key, with these modifiers, would type a character.
    static boolean typesCharacter(Key key, Modifiers modifiers) {
        return !modifiers.control() && !modifiers.alt() && !modifiers.superKey() && key.isPrintable();
    }

    // Handles a key with control as the shortcut modifier.
    boolean key(Key key, Modifiers modifiers) {
        return key(key, modifiers, Modifier.CONTROL);
    }

    // Handles a key, taking the editing shortcuts from the given modifier.
    boolean key(Key key, Modifiers modifiers, Modifier shortcut) {
        // Keys with alt held are not handled here.
        if (modifiers.alt()) {
            return false;
        }

        final boolean select = modifiers.shift();

        // Shortcut keys go first. A null from editKey means the key was not an editing shortcut,
        // and it goes on to the movement keys below.
        if (modifiers.has(shortcut)) {
            final Boolean edited = editKey(key, select);
            if (edited != null) {
                return edited;
            }
        }

        // Left and right swap under right-to-left text, so they move along the reading direction
        // rather than toward a side of the screen.
        final Key lead = Flow.key(key, host.rightToLeft());

        // Control still gives word and whole-text moves when the shortcut modifier is a different
        // one.
        if (modifiers.control()) {
            return controlKey(lead, select);
        }

        return plainKey(lead, select);
    }

    private Boolean editKey(Key key, boolean select) {
        switch (key) {
            case A -> host.selectAll();
            case C -> copy();
            case X -> cut();
            case V -> host.paste(selectionStart(), selectionEnd());
            case Z -> {
                // Shift with Z redoes, just as Y does.
                return select ? host.redo() : host.undo();
            }
            case Y -> {
                return host.redo();
            }
            default -> {
                return null;
            }
        }

        return true;
    }

    private boolean controlKey(Key key, boolean select) {
        switch (key) {
            case LEFT -> moveTo(boundaries.previousWordStart(caret), select);
            case RIGHT -> moveTo(boundaries.nextWordEnd(caret), select);
            case HOME -> moveTo(0, select);
            case END -> moveTo(buffer.length(), select);
            case BACKSPACE -> {
                if (hasSelection()) {
                    deleteSelection();
                } else {
                    delete(boundaries.previousWordStart(caret), caret, EditHistory.Kind.BACKSPACE);
                }
            }
            case DELETE -> {
                if (hasSelection()) {
                    deleteSelection();
                } else {
                    delete(caret, boundaries.nextWordEnd(caret), EditHistory.Kind.DELETE);
                }
            }
            default -> {
                return false;
            }
        }

        return true;
    }

    private boolean plainKey(Key key, boolean select) {
        switch (key) {
            case LEFT -> {
                // A plain left or right with a selection collapses it to that side instead of
                // stepping past it.
                if (hasSelection() && !select) {
                    moveTo(selectionStart(), false);
                } else {
                    moveTo(boundaries.previous(caret), select);
                }
            }
            case RIGHT -> {
                if (hasSelection() && !select) {
                    moveTo(selectionEnd(), false);
                } else {
                    moveTo(boundaries.next(caret), select);
                }
            }
            // Without rows, home and end go to the ends of the whole text; with rows, they go to
            // the ends of the caret's row.
            case HOME -> moveTo(rows == null ? 0 : rows.rowStart(caret), select);
            case END -> moveTo(rows == null ? buffer.length() : rows.rowEnd(caret), select);
            case BACKSPACE -> {
                if (hasSelection()) {
                    deleteSelection();
                } else {
                    delete(boundaries.previous(caret), caret, EditHistory.Kind.BACKSPACE);
                }
            }
            case DELETE -> {
                if (hasSelection()) {
                    deleteSelection();
                } else {
                    delete(caret, boundaries.next(caret), EditHistory.Kind.DELETE);
                }
            }
            case UP -> {
                return moveRows(-1, select);
            }
            case DOWN -> {
                return moveRows(1, select);
            }
            case PAGE_UP -> {
                // Paging needs rows for its page height; without them the key is reported as not
                // handled.
                return rows != null && moveRows(-rows.pageRows(), select);
            }
            case PAGE_DOWN -> {
                return rows != null && moveRows(rows.pageRows(), select);
            }
            default -> {
                return false;
            }
        }

        return true;
    }

    private boolean moveRows(int delta, boolean extend) {
        if (rows == null) {
            return false;
        }

        // The first up or down takes the caret's own x; every later one in the same run reuses
        // that column.
        final float x = Float.isNaN(goal) ? rows.caretX() : goal;
        moveTo(rows.indexAt(delta, x), extend);

        // moveTo cleared the goal; restore it so a run of ups and downs keeps its column.
        goal = x;
        return true;
    }

    // Types a code point, replacing the selection.
    boolean type(int codePoint) {
        // A code point that cannot be typed is refused, and the host is never called.
        if (!FieldText.isTypeable(codePoint)) {
            return false;
        }

        host.type(selectionStart(), selectionEnd(), codePoint);
        return true;
    }

    // Whether a context menu's entries are enabled.
    boolean canCut() {
        return hasSelection() && host.allowsCopy() && !host.isReadOnly();
    }

    boolean canCopy() {
        return hasSelection() && host.allowsCopy();
    }

    // Paste is offered only when the clipboard holds text.
    boolean canPaste() {
        return !host.isReadOnly() && host.environment().clipboardText().filter(text -> !text.isEmpty()).isPresent();
    }

    boolean canDelete() {
        return hasSelection() && !host.isReadOnly();
    }

    boolean canSelectAll() {
        return buffer.length() > 0;
    }

    // The actions a context menu's entries run.
    void cutSelection() {
        cut();
    }

    void copySelection() {
        copy();
    }

    void pasteOverSelection() {
        if (!host.isReadOnly()) {
            host.paste(selectionStart(), selectionEnd());
        }
    }

    void deleteSelected() {
        if (canDelete()) {
            deleteSelection();
        }
    }

    void selectEverything() {
        host.selectAll();
    }

    boolean undoEdit() {
        return host.undo();
    }

    boolean redoEdit() {
        return host.redo();
    }

    private void copy() {
        if (hasSelection() && host.allowsCopy()) {
            host.copy(selectionStart(), selectionEnd());
        }
    }

    private void cut() {
        if (hasSelection() && host.allowsCopy() && !host.isReadOnly()) {
            // The copy goes before the delete, so the clipboard gets the text before it leaves the
            // buffer.
            copy();
            deleteSelection();
        }
    }

    private void deleteSelection() {
        host.delete(selectionStart(), selectionEnd(), EditHistory.Kind.OTHER);
    }

    // An empty range, as at either end of the text, asks nothing of the host.
    private void delete(int start, int end, EditHistory.Kind kind) {
        // A start at or past the end is skipped, so a backspace at index 0 or a delete at the end
        // sends nothing to the host.
        if (start < end) {
            host.delete(start, end, kind);
        }
    }
}
