package org.renvebex.strata.core.control.field;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.renvebex.strata.core.text.Graphemes;

/**
 * A plain-text field's edits: user edits that may be asked about and filtered, programmatic changes,
 * undo and redo, and truncation to the field's length limit.
 * <p>
 * The host is reached through {@link Field}. User edits go through {@link #edit}, programmatic ones
 * through {@link #change(int, int, String, boolean)}, which applies the text without asking.
 */
final class PlainEdits {

  /** Field state and services the edit operations work through. */
  interface Field {

    /** True when the field is read only and no user edit or undo may apply. */
    boolean isReadOnly();

    /** The length limit in code points. */
    int maxLength();

    /** The text made legal for the field. */
    String clean(String text);

    /** The filter every user edit passes through, or null when there is none. */
    UnaryOperator<String> filter();

    /** True when the field asks before applying a user's edit. */
    boolean hearsEdits();

    /** Whether the field may ask about an edit at all. */
    boolean askModify();

    /** Asks about the proposed full text; {@code answer} receives the text to apply. */
    void askEdit(String proposed, Consumer<String> answer);

    /** The current time in millis, for the edit history. */
    long millis();

    /** A user's edit has been applied. */
    void userChanged(String previous);

    /** The text was changed by code, including undo and redo not done by the user; tells whether the caret moved. */
    void codeChanged(String previous, boolean caretMoved);

    /** A user's undo or redo has been applied. */
    void userUndid(String previous);

  }

  private final PlainBuffer buffer;
  private final TextBoundaries boundaries;
  private final TextEditor editor;
  private final Field field;
  private final EditHistory history;

  PlainEdits(final PlainBuffer buffer, final TextBoundaries boundaries, final TextEditor editor, final Field field) {
    this.buffer = buffer;
    this.boundaries = boundaries;
    this.editor = editor;
    this.field = field;
    this.history = new EditHistory();
  }

  EditHistory history() {
    return this.history;
  }

  /**
   * Replaces a range with text as a user edit, cutting the text to the length limit. When the field hears
   * edits, the buffer is put back and the field is asked about the resulting text; the answer is applied
   * when it arrives.
   *
   * @param from the start of the range
   * @param to the end of the range
   * @param proposed the replacement text
   * @param reason the kind of edit, for the history
   * @return true when the edit was applied
   */
  boolean edit(final int from, final int to, final String proposed, final EditHistory.Kind reason) {
    if (this.field.isReadOnly()) {
      return false;
    }
    final var originalText = this.buffer.toString();
    final int originalCaret = this.editor.caret();
    final int originalAnchor = this.editor.anchor();

    // The range is removed before truncating, so the budget counts only the text that stays; with
    // a limit of 10, 8 code points and a 2-point selection, 4 code points may go in.
    this.buffer.delete(from, to);
    final int maxLength = this.field.maxLength();
    final String accepted = PlainEdits.truncate(proposed, maxLength - this.codePoints());
    if (!accepted.isEmpty()) {
      this.buffer.insert(from, accepted);
    }
    // The caret goes after the accepted text, not after the proposal, since the proposal may have
    // been cut.
    this.editor.place(from + accepted.length());
    this.editor.forgetGoal();

    if (!this.field.hearsEdits()) {
      return this.apply(originalText, originalAnchor, originalCaret, reason);
    }
    final String newText = this.buffer.toString();
    if (newText.equals(originalText)) {
      // Nothing changed, so there is nothing to ask about.
      return this.apply(originalText, originalAnchor, originalCaret, reason);
    }
    // The caret is kept as a distance from the end, because the answer may rewrite text before it;
    // 20 characters with the caret at 15 keep it 5 from the end.
    final int newToEnd = newText.length() - this.editor.caret();

    // The buffer and selection are put back before asking, so the field sees the old text until an
    // answer is applied.
    this.buffer.set(originalText);
    this.editor.restore(originalAnchor, originalCaret);
    this.editor.moved();
    if (!this.field.askModify()) {
      return false;
    }

    final boolean[] changed = new boolean[1];
    // When the answer arrives inside askEdit, the result is known on return; when it comes later,
    // false is returned and the edit is applied on its arrival.
    this.field.askEdit(newText, answer -> changed[0] = this.proceed(answer, newToEnd, reason));
    return changed[0];
  }

  /**
   * Applies an answered edit over whatever the buffer holds now, keeping the caret at the same distance
   * from the end of the text.
   */
  private boolean proceed(final String answer, final int toEnd, final EditHistory.Kind reason) {
    // The text before applying the answer is read again here, since the buffer may have changed
    // while the question was open.
    final String originalText = this.buffer.toString();
    final int originalCaret = this.editor.caret();
    final int originalAnchor = this.editor.anchor();

    final int maxLength = this.field.maxLength();
    // The answer passes through clean and the full limit, as it replaces the whole text.
    final String accepted = PlainEdits.truncate(this.field.clean(Objects.requireNonNull(answer, "text")), maxLength);
    this.buffer.set(accepted);
    // Snapping keeps the caret from landing inside a grapheme once the text before it has changed
    // length.
    this.editor.place(this.boundaries.snap(this.buffer.length() - toEnd));
    this.editor.forgetGoal();

    return this.apply(originalText, originalAnchor, originalCaret, reason);
  }

  /**
   * Runs the filter over the buffer's text and records the edit. A filter result that is null or equals
   * the previous text rolls the edit back; a different result replaces the text.
   */
  private boolean apply(final String originalText,
                        final int originalAnchor,
                        final int originalCaret,
                        final EditHistory.Kind reason) {
    final var filter = this.field.filter();
    if (filter != null) {
      final String candidate = this.buffer.toString();
      final String allowed = filter.apply(candidate);
      // Null or the previous text means the filter rejects the edit, so text and selection go back
      // as they were.
      if (allowed == null || allowed.equals(originalText)) {
        this.buffer.set(originalText);
        this.editor.restore(originalAnchor, originalCaret);
        this.editor.moved();
        return false;
      }
      if (!allowed.equals(candidate)) {
        // The distance from the end is taken before the text is replaced so the caret keeps it in
        // the filtered text.
        final int toEnd = this.buffer.length() - this.editor.caret();
        this.buffer.set(PlainEdits.truncate(this.field.clean(allowed), this.field.maxLength()));
        this.editor.place(this.boundaries.snap(this.buffer.length() - toEnd));
      }
    }
    // A change the filter undid, or an edit that changed nothing, only moves the caret and records
    // no history.
    if (this.buffer.contentEquals(originalText)) {
      // Unchanged text records nothing.
      this.editor.moved();
      return true;
    }

    this.history.record(originalText,
                 this.buffer.toString(),
                 originalAnchor,
                 originalCaret,
                 this.editor.anchor(),
                 this.editor.caret(),
                 reason,
                 this.field.millis());
    this.field.userChanged(originalText);
    return true;
  }

  /**
   * Replaces a range with text as a programmatic change, without asking. The range is snapped to
   * boundaries and the text is cleaned and cut to the length limit. A change that would leave the text
   * as it is does nothing.
   *
   * @param from the start of the range
   * @param to the end of the range
   * @param replacement the text to put in the range
   * @param collapse true to place the caret after the new text instead of remapping the selection
   */
  void change(final int from, final int to, final String replacement, final boolean collapse) {
    Objects.requireNonNull(replacement, "text");
    if (from > to) {
      throw new IllegalArgumentException("Start " + from + " is after end " + to);
    }
    final int start = this.boundaries.snap(from);
    // The end never falls before the start, even if snapping moves the two in different ways.
    final int end = Math.max(start, this.boundaries.snap(to));
    final var originalText = this.buffer.toString();
    final int maxLength = this.field.maxLength();
    final int removed = this.buffer.codePointCount(start, end);
    // The removed code points are freed before the budget is taken, so replacing a range at the
    // limit can still fit.
    final String accepted = PlainEdits.truncate(this.field.clean(replacement), maxLength - (this.codePoints() - removed));
    // An equal length and equal characters in the range mean the text would stay the same, so
    // nothing is recorded or reported.
    if (originalText.regionMatches(start, accepted, 0, accepted.length()) && end - start == accepted.length()) {
      return;
    }
    final int originalAnchor = this.editor.anchor();
    final int originalCaret = this.editor.caret();

    this.buffer.replace(start, end, accepted);
    final int newEnd = start + accepted.length();
    if (collapse) {
      this.editor.place(newEnd);
    } else {
      // Without collapse the anchor and caret are mapped across the replaced range, so a selection
      // after it moves by the change in length.
      this.editor.restore(PlainEdits.shift(originalAnchor, start, end, newEnd), PlainEdits.shift(originalCaret, start, end, newEnd));
    }
    if (this.editor.caret() != originalCaret || this.editor.anchor() != originalAnchor) {
      this.editor.forgetGoal();
    }
    this.history.record(originalText,
             this.buffer.toString(),
             originalAnchor,
             originalCaret,
             this.editor.anchor(),
             this.editor.caret(),
             EditHistory.Kind.OTHER,
             this.field.millis());
    // The second argument tells whether the caret moved, not whether the text changed.
    this.field.codeChanged(originalText, this.editor.caret() != originalCaret);
  }

  // Maps an index across a replaced region: before it, unchanged; inside it, the new end; after it, shifted.
  private static int shift(final int index, final int start, final int end, final int newEnd) {
    if (index >= end) {
      return index + newEnd - end;
    }
    return index > start ? newEnd : index;
  }

  /**
   * Undoes the latest history entry. A user's undo is asked about and filtered like an edit.
   *
   * @param user true when the user undoes
   * @return true when an entry was undone or is being asked about
   */
  boolean undo(final boolean user) {
    final var entry = this.history.peekUndo();
    if (entry == null || (user && this.field.isReadOnly())) {
      return false;
    }

    final String originalText = this.buffer.toString();
    // A stale entry clears the whole history, since later entries rest on text that is gone.
    if (!entry.undoesIn(originalText)) {
      // The entry no longer fits the text, so the history is stale.
      this.history.clear();
      return false;
    }
    this.step(entry.undoneFrom(originalText), entry.anchorBefore, entry.caretBefore, user, true);
    return true;
  }

  /**
   * Redoes the latest undone entry, subject to the same checks as an undo.
   *
   * @param user true when the user redoes
   * @return true when an entry was redone or is being asked about
   */
  boolean redo(final boolean user) {
    final var entry = this.history.peekRedo();
    if (entry == null || (user && this.field.isReadOnly())) {
      return false;
    }

    final String originalText = this.buffer.toString();
    if (!entry.redoesIn(originalText)) {
      // The entry no longer fits the text, so the history is stale.
      this.history.clear();
      return false;
    }
    this.step(entry.redoneFrom(originalText), entry.anchorAfter, entry.caretAfter, user, false);
    return true;
  }

  private void step(final String target,
                    final int startAnchor,
                    final int startCaret,
                    final boolean userAction,
                    final boolean undo) {
    // Code's undo and redo, and a user's with neither asking nor filter, apply at once.
    if (!userAction || !this.field.hearsEdits() && this.field.filter() == null) {
      this.restore(target, startAnchor, startCaret, undo, userAction);
      return;
    }
    if (this.field.hearsEdits()) {
      if (!this.field.askModify()) {
        return;
      }
      this.field.askEdit(target, answer -> {
        if (target.equals(answer)) {
          this.restore(target, startAnchor, startCaret, undo, true);
        } else {
          // A rewritten answer is applied as a new edit.
          this.proceed(answer, 0, EditHistory.Kind.OTHER);
        }
      });
      return;
    }
    this.restore(target, startAnchor, startCaret, undo, true);
  }

  private void restore(final String target,
                       final int startAnchor,
                       final int startCaret,
                       final boolean undo,
                       final boolean userAction) {
    final var filter = this.field.filter();
    // A user's step the filter would change is dropped whole, leaving text and history untouched.
    if (userAction && filter != null && !target.equals(filter.apply(target))) {
      return;
    }

    final String originalText = this.buffer.toString();
    final int originalCaret = this.editor.caret();
    this.buffer.set(target);
    // Saved positions are snapped because they are indices into the target text.
    this.editor.restore(this.boundaries.snap(startAnchor), this.boundaries.snap(startCaret));
    this.editor.forgetGoal();
    if (undo) {
      this.history.undone();
    } else {
      this.history.redone();
    }
    if (userAction) {
      this.field.userUndid(originalText);
    } else {
      this.field.codeChanged(originalText, this.editor.caret() != originalCaret);
    }
  }

  private int codePoints() {
    return this.buffer.codePointCount(0, this.buffer.length());
  }

  /** The text cut to fit a code point budget, at the position {@link Graphemes#cut} gives. */
  static String truncate(final String text, final int budget) {
    // The cut comes from Graphemes, so the text is not split inside a grapheme.
    return text.substring(0, Graphemes.cut(text, budget));
  }

}
