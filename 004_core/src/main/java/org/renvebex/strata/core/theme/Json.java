/*
 * Turns a JSON document string into plain Java values with a recursive-descent reader that walks
 * one shared cursor, pos, over the text. parse makes a reader, reads one value and rejects
 * anything but whitespace after it; value skips whitespace and dispatches on the first character
 * to object, array, string, number or word, and object and array call value again for each member.
 * Each of those five starts with pos on its first character and leaves pos just past what it
 * consumed. Failures throw IllegalArgumentException naming the offset where reading stopped.
 */
package org.renvebex.strata.core.theme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader for theme files: objects come back as maps in key order, arrays as lists, numbers as
 * Double, booleans as Boolean, strings as String, and null as {@link #NULL}.
 */
final class Json {

    /** The JSON null, compared by identity. */
    static final Object NULL = new Object() {
        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * The whole document; pos is the offset of the next character to read and only moves forward.
     */
    private final String text;
    private int pos;

    private Json(final String text) {
        this.text = text;
    }

    /**
     * Parses a whole document.
     *
     * @param text the document
     * @return the value it holds
     * @throws IllegalArgumentException if the document is not well-formed JSON
     */
    static Object parse(final String text) {
        final Json json = new Json(text);
        final Object value = json.value();
        json.skipSpace();
        // Only whitespace may follow the value: "1 2" stops at offset 2 and throws.
        if (json.pos < text.length()) {
            throw json.error("unexpected text after the value");
        }
        return value;
    }

    private Object value() {
        this.skipSpace();
        if (this.pos >= this.text.length()) {
            throw this.error("unexpected end of document");
        }
        final char c = this.text.charAt(this.pos);
        switch (c) {
            case '{':
                return this.object();
            case '[':
                return this.array();
            case '"':
                return this.string();
            case 't':
                return this.word("true", Boolean.TRUE);
            case 'f':
                return this.word("false", Boolean.FALSE);
            case 'n':
                return this.word("null", NULL);
            default:
                // A number must start with a minus sign or an ASCII digit; a leading plus sign or
                // period falls to the error.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return this.number();
                }
                throw this.error("unexpected character '" + c + "'");
        }
    }

    private Map<String, Object> object() {
        final Map<String, Object> map = new LinkedHashMap<>();
        // Steps over the opening brace; an object with only whitespace inside comes back empty.
        this.pos++;
        this.skipSpace();
        if (this.peek() == '}') {
            this.pos++;
            return map;
        }
        while (true) {
            this.skipSpace();
            // A trailing comma, as in {"a":1,}, reaches here with the closing brace and fails as a
            // missing key.
            if (this.peek() != '"') {
                throw this.error("expected a key");
            }
            final String key = this.string();
            this.skipSpace();
            this.expect(':');
            // A repeated key replaces the earlier value but keeps the key's first position, as
            // LinkedHashMap does on re-insertion.
            map.put(key, this.value());
            this.skipSpace();
            if (this.peek() == '}') {
                this.pos++;
                return map;
            }
            this.expect(',');
        }
    }

    private List<Object> array() {
        final List<Object> list = new ArrayList<>();
        this.pos++;
        this.skipSpace();
        if (this.peek() == ']') {
            this.pos++;
            return list;
        }
        while (true) {
            // A trailing comma, as in [1,], makes value see the closing bracket and throw.
            list.add(this.value());
            this.skipSpace();
            if (this.peek() == ']') {
                this.pos++;
                return list;
            }
            this.expect(',');
        }
    }

    private String string() {
        final StringBuilder out = new StringBuilder();
        this.pos++;
        while (true) {
            if (this.pos >= this.text.length()) {
                throw this.error("unterminated string");
            }
            final char c = this.text.charAt(this.pos++);
            if (c == '"') {
                return out.toString();
            }
            // Raw characters below 0x20, such as a literal newline, must be escaped.
            if (c < 0x20) {
                throw this.error("control character in string");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // A backslash at the very end of the text reads as the NUL character and falls to the
            // bad-escape error.
            final char escape = this.pos < this.text.length() ? this.text.charAt(this.pos++) : '\0';
            switch (escape) {
                case '"', '\\', '/' -> out.append(escape);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    // The u escape needs four more characters, read as one hex UTF-16 unit, so a
                    // character outside the basic plane arrives as two escapes appended one after
                    // the other.
                    if (this.pos + 4 > this.text.length()) {
                        throw this.error("short unicode escape");
                    }
                    try {
                        out.append((char) Integer.parseInt(this.text.substring(this.pos, this.pos + 4), 16));
                    } catch (final NumberFormatException e) {
                        throw this.error("bad unicode escape");
                    }
                    this.pos += 4;
                }
                default -> throw this.error("bad escape");
            }
        }
    }

    private Double number() {
        final int start = this.pos;
        if (this.peek() == '-') {
            this.pos++;
        }
        final int digits = this.pos;
        this.digits();
        // Rejects a sign with no digits and a leading zero followed by more digits: 0 and -0 pass,
        // 01 and -012 fail. The charAt is reached only when at least one digit was read, so it
        // stays in bounds.
        if (this.pos == digits || (this.text.charAt(digits) == '0' && this.pos - digits > 1)) {
            throw this.error("bad number");
        }
        if (this.peek() == '.') {
            this.pos++;
            // A fraction or exponent needs at least one digit, so "1." and "1e" both fail.
            if (this.digits() == 0) {
                throw this.error("bad number");
            }
        }
        if (this.peek() == 'e' || this.peek() == 'E') {
            this.pos++;
            if (this.peek() == '+' || this.peek() == '-') {
                this.pos++;
            }
            if (this.digits() == 0) {
                throw this.error("bad number");
            }
        }
        // The checked slice goes to Double.valueOf, so -12.5e3 yields -12500.0.
        return Double.valueOf(this.text.substring(start, this.pos));
    }

    private int digits() {
        final int start = this.pos;
        // Character.isDigit also accepts digits from other scripts; the below-0x80 test keeps only
        // 0 to 9. The count of digits read is returned.
        while (this.pos < this.text.length() && Character.isDigit(this.text.charAt(this.pos))
                && this.text.charAt(this.pos) < 0x80) {
            this.pos++;
        }
        return this.pos - start;
    }

    private Object word(final String word, final Object value) {
        // Only the letters are checked, not what follows them: in [truex] the word reads as true
        // and the following expect of a comma fails on x.
        if (!this.text.startsWith(word, this.pos)) {
            throw this.error("unexpected word");
        }
        this.pos += word.length();
        return value;
    }

    private void expect(final char c) {
        if (this.peek() != c) {
            throw this.error("expected '" + c + "'");
        }
        this.pos++;
    }

    private char peek() {
        // The NUL character stands for the end of text, letting callers compare without bounds
        // checks.
        return this.pos < this.text.length() ? this.text.charAt(this.pos) : '\0';
    }

    private void skipSpace() {
        while (this.pos < this.text.length()) {
            final char c = this.text.charAt(this.pos);
            // Only the four whitespace characters JSON allows are skipped.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return;
            }
            this.pos++;
        }
    }

    private IllegalArgumentException error(final String message) {
        // The offset is pos when the error is built, which is where reading stopped.
        return new IllegalArgumentException("JSON " + message + " at offset " + this.pos);
    }
}
