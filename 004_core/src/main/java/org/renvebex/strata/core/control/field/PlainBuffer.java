/*
 * StringBuilder-backed EditBuffer that counts edits. Reads delegate directly, so StringBuilder's
 * index rules and exceptions apply. Each mutating method increments changes once, so callers can
 * compare counts to tell whether anything was edited since they last looked.
 */
package org.renvebex.strata.core.control.field;

/**
 * A plain string buffer with edit generations: every mutation bumps {@link #changes()}.
 */
final class PlainBuffer implements EditBuffer {

    private final StringBuilder builder = new StringBuilder();
    /**
     * The count rises on every mutating call even when the content ends up the same, for example
     * inserting empty text or setting the same string.
     */
    private long changes;

    @Override
    public int length() {
        return this.builder.length();
    }

    @Override
    public char charAt(final int index) {
        return this.builder.charAt(index);
    }

    @Override
    public long changes() {
        return this.changes;
    }

    @Override
    public boolean isEmpty() {
        return this.builder.isEmpty();
    }

    @Override
    public int codePointAt(final int index) {
        return this.builder.codePointAt(index);
    }

    @Override
    public int codePointBefore(final int index) {
        return this.builder.codePointBefore(index);
    }

    @Override
    public int codePointCount(final int start, final int end) {
        return this.builder.codePointCount(start, end);
    }

    @Override
    public int offsetByCodePoints(final int index, final int codePointOffset) {
        return this.builder.offsetByCodePoints(index, codePointOffset);
    }

    @Override
    public void insert(final int position, final CharSequence text) {
        this.builder.insert(position, text);
        this.changes++;
    }

    @Override
    public void insertCodePoint(final int position, final int codePoint) {
        this.builder.insert(position, Character.toChars(codePoint));
        this.changes++;
    }

    @Override
    public void delete(final int start, final int end) {
        this.builder.delete(start, end);
        this.changes++;
    }

    @Override
    public void clear() {
        this.builder.setLength(0);
        this.changes++;
    }

    /**
     * Replaces the whole content and counts as one change.
     */
    void set(final String text) {
        this.builder.setLength(0);
        this.builder.append(text);
        this.changes++;
    }

    void truncate(final int length) {
        this.builder.setLength(length);
        this.changes++;
    }

    void replace(final int start, final int end, final String text) {
        this.builder.replace(start, end, text);
        this.changes++;
    }

    /**
     * Compares against the live builder without making a String copy of it.
     */
    boolean contentEquals(final String text) {
        return text.contentEquals(this.builder);
    }

    String substring(final int start, final int end) {
        return this.builder.substring(start, end);
    }

    int indexOf(final String str, final int from) {
        return this.builder.indexOf(str, from);
    }

    int lastIndexOf(final String str, final int from) {
        return this.builder.lastIndexOf(str, from);
    }

    @Override
    public String toString() {
        // Returns a snapshot; later edits to the buffer don't change it.
        return this.builder.toString();
    }
}
