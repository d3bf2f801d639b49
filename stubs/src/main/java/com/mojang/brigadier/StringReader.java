// Small working replacement for Mojang's brigadier command library (not the real one): only the members the project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A cursor over a command line that reads words, quoted strings, numbers and booleans. A failed read throws a
 * {@link CommandSyntaxException} pointing at where the bad token starts.
 */
public class StringReader implements ImmutableStringReader {
    private static final char ESCAPE = '\\';

    private final String string;
    private int cursor;

    public StringReader(final String string) {
        this.string = string;
    }

    public StringReader(final StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    @Override
    public String getString() {
        return string;
    }

    public void setCursor(final int cursor) {
        this.cursor = cursor;
    }

    @Override
    public int getCursor() {
        return cursor;
    }

    @Override
    public int getRemainingLength() {
        return string.length() - cursor;
    }

    @Override
    public int getTotalLength() {
        return string.length();
    }

    @Override
    public String getRead() {
        return string.substring(0, cursor);
    }

    @Override
    public String getRemaining() {
        return string.substring(cursor);
    }

    @Override
    public boolean canRead(final int length) {
        return cursor + length <= string.length();
    }

    @Override
    public boolean canRead() {
        return canRead(1);
    }

    @Override
    public char peek() {
        return string.charAt(cursor);
    }

    @Override
    public char peek(final int offset) {
        return string.charAt(cursor + offset);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            skip();
        }
    }

    public static boolean isAllowedNumber(final char c) {
        // This stub also counts '+', 'e' and 'E' as number characters, unlike brigadier, which
        // takes only digits, '.' and '-'. So readInt on "+5" returns 5 here, where brigadier stops
        // at '+' and throws "expected integer". Likewise readDouble on "1e3" gives 1000.0 here,
        // where brigadier reads 1 and stops before the 'e'.
        return c >= '0' && c <= '9' || c == '.' || c == '-' || c == '+' || c == 'e' || c == 'E';
    }

    public static boolean isQuotedStringStart(final char c) {
        return c == '"' || c == '\'';
    }

    /** Letters, digits and {@code _ - . +}: what a word may hold unquoted. */
    public static boolean isAllowedInUnquotedString(final char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
            || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readNumberText() {
        final int start = cursor;
        while (canRead() && isAllowedNumber(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    private static BuiltInExceptions errors() {
        return CommandSyntaxException.BUILT_IN_EXCEPTIONS;
    }

    public int readInt() throws CommandSyntaxException {
        final int start = cursor;
        final String number = readNumberText();
        if (number.isEmpty()) {
            throw errors().readerExpectedInt().createWithContext(this);
        }
        try {
            return Integer.parseInt(number);
        } catch (final NumberFormatException e) {
            cursor = start;
            throw errors().readerInvalidInt().createWithContext(this, number);
        }
    }

    public long readLong() throws CommandSyntaxException {
        final int start = cursor;
        final String number = readNumberText();
        if (number.isEmpty()) {
            throw errors().readerExpectedLong().createWithContext(this);
        }
        try {
            return Long.parseLong(number);
        } catch (final NumberFormatException e) {
            cursor = start;
            throw errors().readerInvalidLong().createWithContext(this, number);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        final int start = cursor;
        final String number = readNumberText();
        if (number.isEmpty()) {
            throw errors().readerExpectedDouble().createWithContext(this);
        }
        try {
            return Double.parseDouble(number);
        } catch (final NumberFormatException e) {
            cursor = start;
            throw errors().readerInvalidDouble().createWithContext(this, number);
        }
    }

    public float readFloat() throws CommandSyntaxException {
        final int start = cursor;
        final String number = readNumberText();
        if (number.isEmpty()) {
            throw errors().readerExpectedFloat().createWithContext(this);
        }
        try {
            return Float.parseFloat(number);
        } catch (final NumberFormatException e) {
            cursor = start;
            throw errors().readerInvalidFloat().createWithContext(this, number);
        }
    }

    /** A word of the characters {@link #isAllowedInUnquotedString} accepts; may be empty. */
    public String readUnquotedString() {
        final int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    /** A string in double or single quotes; a backslash escapes the quote or itself. */
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        final char quote = peek();
        if (!isQuotedStringStart(quote)) {
            throw errors().readerExpectedStartOfQuote().createWithContext(this);
        }
        skip();
        return readStringUntil(quote);
    }

    /** The text up to the closing {@code terminator}, which is consumed. */
    public String readStringUntil(final char terminator) throws CommandSyntaxException {
        final StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            final char c = read();
            if (escaped) {
                if (c == terminator || c == ESCAPE) {
                    result.append(c);
                    escaped = false;
                } else {
                    setCursor(cursor - 1);
                    throw errors().readerInvalidEscape().createWithContext(this, String.valueOf(c));
                }
            } else if (c == ESCAPE) {
                escaped = true;
            } else if (c == terminator) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw errors().readerExpectedEndOfQuote().createWithContext(this);
    }

    /** A quoted string, or else an unquoted word. */
    public String readString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        final char next = peek();
        if (isQuotedStringStart(next)) {
            skip();
            return readStringUntil(next);
        }
        return readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        final int start = cursor;
        final String value = readString();
        if (value.isEmpty()) {
            throw errors().readerExpectedBool().createWithContext(this);
        }
        if (value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        cursor = start;
        throw errors().readerInvalidBool().createWithContext(this, value);
    }

    /** Consumes {@code c} or throws. */
    public void expect(final char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) {
            throw errors().readerExpectedSymbol().createWithContext(this, String.valueOf(c));
        }
        skip();
    }
}
