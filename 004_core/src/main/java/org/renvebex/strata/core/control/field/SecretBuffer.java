package org.renvebex.strata.core.control.field;

import java.util.Arrays;

/**
 * The edit buffer of secret fields: the text lives in a character array that is wiped when characters
 * are removed or the array is replaced, so the text is not kept as an immutable string. This is
 * best-effort; the JVM may still copy the array elsewhere.
 */
final class SecretBuffer implements EditBuffer {

  private static final int MIN_CAPACITY = 16;

  private char[] chars = new char[SecretBuffer.MIN_CAPACITY];
  private int length;
  private long changes;

  @Override
  public int length() {
    return this.length;
  }

  /**
   * The character at an index.
   *
   * @param index a character position
   * @return the character there
   * @throws IndexOutOfBoundsException when the index is outside the text
   */
  @Override
  public char charAt(final int index) {
    if (index < 0 || index >= this.length) {
      throw new IndexOutOfBoundsException("Index " + index + " outside a length of " + this.length);
    }
    return this.chars[index];
  }

  @Override
  public long changes() {
    return this.changes;
  }

  @Override
  public void insert(final int index, final CharSequence text) {
    final int inserted = text.length();
    this.open(index, inserted);
    for (int i = 0; i < inserted; i++) {
      this.chars[index + i] = text.charAt(i);
    }
  }

  @Override
  public void insertCodePoint(final int index, final int codePoint) {
    this.open(index, Character.charCount(codePoint));
    Character.toChars(codePoint, this.chars, index);
  }

  /** Inserts a run of characters from an array without going through a string. */
  void insert(final int index, final char[] source, final int sourceIndex, final int length) {
    this.open(index, length);
    System.arraycopy(source, sourceIndex, this.chars, index, length);
  }

  // Opens a gap of the given length at an index, growing the array as needed.
  private void open(final int index, final int length) {
    if (index < 0 || index > this.length) {
      throw new IndexOutOfBoundsException("Index " + index + " outside a length of " + this.length);
    }
    this.ensureCapacity(this.length + length);
    // Characters from the index onward move right by the gap length; the gap holds stale
    // characters until the caller fills it.
    System.arraycopy(this.chars, index, this.chars, index + length, this.length - index);
    this.length += length;
    // Every change raises the counter, including an empty insert, so a change in the count never
    // shows the text.
    this.changes++;
  }

  private void ensureCapacity(final int required) {
    if (required <= this.chars.length) {
      return;
    }

    // Capacity at least doubles, so repeated inserts copy in amortized linear time.
    final var grown = new char[Math.max(required, this.chars.length << 1)];
    System.arraycopy(this.chars, 0, grown, 0, this.length);
    // Wipe the old array so its characters are not left behind.
    Arrays.fill(this.chars, '\0');
    this.chars = grown;
  }

  @Override
  public void delete(final int from, final int to) {
    if (from < 0 || to > this.length || from > to) {
      throw new IndexOutOfBoundsException("Range " + from + " to " + to + " outside a length of " + this.length);
    }
    final int removed = to - from;
    System.arraycopy(this.chars, to, this.chars, from, this.length - to);
    // Wipe the tail left behind by the shift.
    Arrays.fill(this.chars, this.length - removed, this.length, '\0');
    this.length -= removed;
    this.changes++;
  }

  @Override
  public void clear() {
    // The whole array is wiped, beyond the text as well.
    Arrays.fill(this.chars, '\0');
    this.length = 0;
    this.changes++;
  }

  /** Copies the text into the given array without making a string. */
  void copyTo(final char[] dst) {
    // The target array must hold at least length characters or arraycopy throws.
    System.arraycopy(this.chars, 0, dst, 0, this.length);
  }

  /** The text as a {@link String}. */
  String reveal() {
    // The returned string is immutable and cannot be wiped by this buffer.
    return new String(this.chars, 0, this.length);
  }

  /**
   * Whether a range holds exactly the given characters.
   *
   * @param from the start of the range
   * @param to the end of the range
   * @param text the characters to compare with
   * @return true when the range holds the characters exactly
   * @throws IndexOutOfBoundsException when the range goes out of bounds
   */
  boolean holds(final int from, final int to, final CharSequence text) {
    if (from < 0 || to > this.length || from > to) {
      throw new IndexOutOfBoundsException("Range " + from + " to " + to + " outside a length of " + this.length);
    }
    if (to - from != text.length()) {
      return false;
    }
    for (int i = 0; i < text.length(); i++) {
      if (this.chars[from + i] != text.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  /** Whether a range holds exactly the given code point. */
  boolean holds(final int from, final int to, final int codePoint) {
    // A range past the end yields false rather than throwing, unlike the CharSequence form.
    if (to - from != Character.charCount(codePoint) || to > this.length) {
      return false;
    }
    return this.codePointAt(from) == codePoint;
  }

  /** Compares with another buffer without making a string, in time set by the longer of the two. */
  boolean matches(final SecretBuffer other) {
    return SecretBuffer.equalChars(this.chars, this.length, other.chars, other.length);
  }

  /** Compares with a character array without making a string, in time set by the longer of the two. */
  boolean matches(final char[] chars) {
    return SecretBuffer.equalChars(this.chars, this.length, chars, chars.length);
  }

  // Compares without returning early, so the running time does not show where the texts differ.
  private static boolean equalChars(final char[] a, final int aLength, final char[] b, final int bLength) {
    // Different lengths set bits in diff, so a shorter text padded with zeros still does not
    // match.
    int diff = aLength ^ bLength;
    final int longer = Math.max(aLength, bLength);
    // Every position up to the longer length is visited with no early return.
    for (int i = 0; i < longer; i++) {
      final char x = i < aLength ? a[i] : '\0';
      final char y = i < bLength ? b[i] : '\0';
      diff |= x ^ y;
    }
    return diff == 0;
  }

  /** The live array the text is stored in; only the first {@link #length()} characters are text. */
  char[] storage() {
    // Callers share the live array, which insert and delete shift and wipe, and which growth
    // replaces.
    return this.chars;
  }

  /** Shows only the length, never the text. */
  @Override
  public String toString() {
    return "SecretBuffer[length=" + this.length + "]";
  }

}
