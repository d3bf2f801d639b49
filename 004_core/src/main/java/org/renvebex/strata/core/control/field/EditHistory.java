package org.renvebex.strata.core.control.field;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The undo/redo stack of a field's text edits, as delta entries.
 *
 * <p>Consecutive typing, deleting or backspacing near the same spot coalesce into one entry so
 * undo steps back whole words rather than letter by letter. Typing ends an entry with whitespace
 * so the next word undoes separately; {@link #close()} ends one outright. Edits arrive as
 * whole-buffer before/after strings and are diffed into a single minimal delta.
 */
final class EditHistory {

    /**
     * Undo steps kept when no limit has been set; record and redone drop the oldest entries past
     * it.
     */
    static final int DEFAULT_LIMIT = 100;

    /** Consecutive edits within this window of each other may coalesce into one undo step. */
    static final long MERGE_MILLIS = 1000;

    private final Deque<Entry> undo = new ArrayDeque<>();
    private final Deque<Entry> redo = new ArrayDeque<>();
    private int limit = DEFAULT_LIMIT;

    int limit() {
        return this.limit;
    }

    /**
     * A smaller limit drops the oldest undo steps at once; zero also empties redo, so nothing can
     * be undone or redone.
     */
    void setLimit(int limit) {
        this.limit = limit;
        while (this.undo.size() > limit) {
            this.undo.removeFirst();
        }
        if (limit == 0) {
            this.redo.clear();
        }
    }

    boolean canUndo() {
        return !this.undo.isEmpty();
    }

    boolean canRedo() {
        return !this.redo.isEmpty();
    }

    /**
     * Clears both stacks, so the next edit also starts its own undo step.
     */
    void clear() {
        this.undo.clear();
        this.redo.clear();
    }

    /**
     * Closes the open entry so the next edit starts a new undo step.
     */
    void close() {
        final Entry last = this.undo.peekLast();
        if (last != null) {
            last.open = false;
        }
    }

    /**
     * Records the edit that turned {@code before} into {@code after}, with the caret and anchor
     * before and after. Clears any pending redo.
     */
    void record(final String before, final String after, final int anchorBefore, final int caretBefore,
                final int anchorAfter, final int caretAfter, final Kind kind, final long now) {
        // Any new edit forks history, so redo entries no longer apply to the text and are dropped
        // first.
        this.redo.clear();
        if (this.limit == 0) {
            return;
        }

        // A minimal delta: the common prefix and suffix around one changed span.
        int start = 0;
        // The prefix scan stops at the shorter length, so the prefix and suffix cannot overlap in
        // the shorter string.
        int limit = Math.min(before.length(), after.length());
        while (start < limit && before.charAt(start) == after.charAt(start)) {
            start++;
        }
        // A keyboard edit's span starts no later than the caret or anchor it was made at.
        if (kind != Kind.OTHER) {
            // Clamping to the caret keeps repeated characters at the right index: typing "a" after
            // "a" at index 1 diffs to start 2 but belongs at 1.
            start = Math.min(start, Math.min(anchorBefore, caretBefore));
        }
        int suffix = 0;
        // The suffix may only use what the prefix left, so "aa" to "a" gives start 1, suffix 0,
        // removing one "a" rather than a negative span.
        limit -= start;
        while (suffix < limit && before.charAt(before.length() - 1 - suffix) == after.charAt(after.length() - 1 - suffix)) {
            suffix++;
        }
        // Both substrings are valid because start plus suffix never exceeds either length.
        final String removed = before.substring(start, before.length() - suffix);
        final String inserted = after.substring(start, after.length() - suffix);

        final Entry last = this.undo.peekLast();
        if (last != null && merges(last, start, removed, inserted, anchorBefore, caretBefore, kind, now)) {
            switch (kind) {
                // Typing only appends, so the span start stays where the run began.
                case TYPE -> last.inserted = last.inserted + inserted;
                case BACKSPACE -> { // Each backspace extends the span left.
                    last.start = start;
                    last.removed = removed + last.removed;
                }
                // Forward deletes keep the start fixed and grow the removed text rightward.
                default -> last.removed = last.removed + removed; // DELETE
            }
            last.anchorAfter = anchorAfter;
            last.caretAfter = caretAfter;
            last.time = now;
            // Typing a word break closes the run, so the next word undoes separately.
            last.open = kind != Kind.TYPE || !endsWithWhitespace(inserted);
            return;
        }

        if (last != null) {
            last.open = false; // The run is broken; it will be followed, not continued.
        }
        final Entry entry = new Entry(start, removed, inserted, anchorBefore, caretBefore, anchorAfter, caretAfter, kind, now);
        // OTHER entries start closed so nothing can coalesce into them.
        entry.open = kind != Kind.OTHER && (kind != Kind.TYPE || !endsWithWhitespace(inserted));
        this.undo.addLast(entry);
        // Trims from the oldest end, so the most recent undo step always survives while the limit
        // is positive.
        while (this.undo.size() > this.limit) {
            this.undo.removeFirst();
        }
    }

    private boolean merges(final Entry last, final int start, final String removed, final String inserted,
                           final int anchorBefore, final int caretBefore, final Kind kind, final long now) {
        // Merging needs an open entry of the same kind, edited less than MERGE_MILLIS after the
        // last one.
        if (!last.open || last.kind != kind || now - last.time >= MERGE_MILLIS) {
            return false;
        }
        // The edit must pick up exactly where the last one left the caret and anchor.
        if (anchorBefore != last.anchorAfter || caretBefore != last.caretAfter) {
            return false;
        }
        return switch (kind) {
            // Typing must be a pure insert landing right after the run's inserted text, e.g. start
            // 3 plus 2 typed characters means the next must start at 5.
            case TYPE -> removed.isEmpty() && start == last.start + last.inserted.length();
            // A backspace must end exactly where the last span starts.
            case BACKSPACE -> inserted.isEmpty() && last.inserted.isEmpty() && start + removed.length() == last.start;
            // Deletes that keep hitting the same index merge, as the text shifts left under the
            // caret.
            case DELETE -> inserted.isEmpty() && last.inserted.isEmpty() && start == last.start;
            case OTHER -> false; // Never coalesces with anything.
        };
    }

    private static boolean endsWithWhitespace(final String text) {
        // Checks the last code point, so a trailing surrogate pair is read as one character.
        return !text.isEmpty() && Character.isWhitespace(text.codePointBefore(text.length()));
    }

    /** The entry an undo steps back, or null if there is nothing to undo. */
    Entry peekUndo() {
        return this.undo.peekLast();
    }

    /** The entry a redo steps forward, or null if there is nothing to redo. */
    Entry peekRedo() {
        return this.redo.peekLast();
    }

    /** Moves the entry returned by {@link #peekUndo()} onto the redo stack. */
    void undone() {
        // Throws on an empty stack, so callers check canUndo or peekUndo first.
        final Entry entry = this.undo.removeLast();
        entry.open = false; // Undone, it must not let a fresh edit extend it.
        this.redo.addLast(entry);
    }

    /** Moves the entry returned by {@link #peekRedo()} back onto the undo stack. */
    void redone() {
        // Throws on an empty stack; callers check canRedo first. The limit still caps the undo
        // side.
        this.undo.addLast(this.redo.removeLast());
        while (this.undo.size() > this.limit) {
            this.undo.removeFirst();
        }
    }

    enum Kind {
        /** Inserting at the caret, grown by later typing. */
        TYPE,
        /** Deleting before it, extended leftward by later backspaces. */
        BACKSPACE,
        /** Deleting at it, extended rightward by later forward deletes. */
        DELETE,
        /** Any other change; never coalesces. */
        OTHER
    }

    /** One delta: the span replaced at {@link #start}, with the caret/anchor around it. */
    static final class Entry {
        int start;
        String removed;
        String inserted;
        final int anchorBefore;
        final int caretBefore;
        int anchorAfter;
        int caretAfter;
        final Kind kind;
        long time;
        boolean open;

        Entry(final int start, final String removed, final String inserted, final int anchorBefore, final int caretBefore,
              final int anchorAfter, final int caretAfter, final Kind kind, final long time) {
            this.start = start;
            this.removed = removed;
            this.inserted = inserted;
            this.anchorBefore = anchorBefore;
            this.caretBefore = caretBefore;
            this.anchorAfter = anchorAfter;
            this.caretAfter = caretAfter;
            this.kind = kind;
            this.time = time;
        }

        String undoneFrom(final String after) {
            // Expects the text the entry produced; undoesIn checks that before this is called.
            return after.substring(0, this.start) + this.removed + after.substring(this.start + this.inserted.length());
        }

        String redoneFrom(final String before) {
            return before.substring(0, this.start) + this.inserted + before.substring(this.start + this.removed.length());
        }

        boolean undoesIn(final String after) {
            // The length test keeps startsWith from reading past the end when the text has since
            // shrunk.
            return this.start + this.inserted.length() <= after.length()
                    && after.startsWith(this.inserted, this.start);
        }

        boolean redoesIn(final String before) {
            return this.start + this.removed.length() <= before.length()
                    && before.startsWith(this.removed, this.start);
        }
    }
}
