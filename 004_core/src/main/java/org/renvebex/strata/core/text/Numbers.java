package org.renvebex.strata.core.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Number digit and decimal-separator handling for the active locale.
 *
 * <p>Formats numbers in a locale's digits and separator and reads them back, accepting the locale's digit
 * family, decimal separator, minus sign and, on request, its grouping separator.
 */
public final class Numbers {
    /**
     * Accepts an optional minus, then digits with an optional fraction ("5", "5.", "5.25") or a
     * bare fraction (".5"); a lone "." or "-" does not match.
     */
    private static final Pattern PLAIN = Pattern.compile("-?(\\d+(\\.\\d*)?|\\.\\d+)");

    /**
     * One shared instance, replaced whole; volatile so a thread reading it sees a fully built
     * object, and a race only costs a redundant rebuild.
     */
    private static volatile Numbers cached;

    private final Locale locale;
    private final long version;
    private final char zero;
    private final char separator;
    private final char minus;
    private final char grouping;
    private final String infinity;

    private Numbers(Locale locale, long version) {
        this.locale = locale;
        this.version = version;
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        this.zero = symbols.getZeroDigit();
        this.separator = symbols.getDecimalSeparator();
        this.minus = symbols.getMinusSign();
        this.grouping = symbols.getGroupingSeparator();
        this.infinity = symbols.getInfinity();
    }

    /** The digits and decimal separator of the active locale, rebuilt when the translations or locale change. */
    public static Numbers current() {
        long version = Translations.version();
        Locale given = Translations.translator().locale();
        // A translator with no locale falls back to ROOT so the symbols lookup and the cache check
        // never see null.
        Locale locale = given == null ? Locale.ROOT : given;
        Numbers last = cached;
        // Both the version and the locale must match, because a locale switch need not bump the
        // translations version.
        if (last != null && last.version == version && last.locale.equals(locale)) {
            return last;
        }
        Numbers made = new Numbers(locale, version);
        cached = made;
        return made;
    }

    /** Digits for an explicit locale, for formatting a number shown somewhere other than the active UI. */
    public static Numbers of(Locale locale) {
        // Long.MIN_VALUE marks an instance that is never stored in the cache, so current() never
        // hands it out.
        return new Numbers(Objects.requireNonNull(locale, "locale"), Long.MIN_VALUE);
    }

    public Locale locale() {
        return locale;
    }

    public char separator() {
        return separator;
    }

    public char minus() {
        return minus;
    }

    public char zero() {
        return zero;
    }

    /**
     * {@code value} with exactly {@code decimals} fraction digits in this locale's digits and separator.
     * {@code decimals 0} yields an integer.
     */
    public String format(double value, int decimals) {
        return format(value, decimals, decimals);
    }

    /**
     * {@code value} rounded to at most {@code maxDecimals}, but with no fewer fraction digits than
     * {@code minDecimals}: {@code minDecimals 2} shows {@code 19.00} where {@code minDecimals 0} shows {@code 19},
     * however deep {@code maxDecimals} digs.
     */
    public String format(double value, int minDecimals, int maxDecimals) {
        if (Double.isInfinite(value)) {
            // Infinity bypasses BigDecimal, which cannot represent it; the locale minus is
            // prefixed to the locale's infinity symbol.
            return value < 0 ? minus + infinity : infinity;
        }

        // valueOf uses the double's shortest decimal string, so 0.1 rounds as 0.1 and not as its
        // binary expansion; a NaN value makes valueOf throw.
        BigDecimal rounded = BigDecimal.valueOf(value)
            .setScale(maxDecimals, RoundingMode.HALF_UP)
            .stripTrailingZeros();
        // Pads back up to minDecimals only; UNNECESSARY cannot throw, since raising the scale adds
        // zeros. Example: 19.0 with max 4 and min 2 strips to 19 (scale 0), then pads to 19.00.
        BigDecimal number = rounded.setScale(Math.max(minDecimals, rounded.scale()), RoundingMode.UNNECESSARY);
        return localize(number.toPlainString());
    }

    private String localize(String plain) {
        StringBuilder out = new StringBuilder(plain.length());
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (c >= '0' && c <= '9') {
                // Assumes the locale's ten digits are consecutive code points starting at zero, as
                // DecimalFormatSymbols digit families are.
                out.append((char) (zero + (c - '0')));
            } else if (c == '.') {
                out.append(separator);
            } else if (c == '-') {
                out.append(minus);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * {@code text} as a number in ASCII digits or this locale's digits, or {@code null} if it is not one
     * together with the separators this locale knows.
     *
     * <p>{@code grouping} additionally accepts the locale's grouping separator, for input that is checked for
     * acceptability rather than read.
     *
     * @param text the text; surrounding whitespace is ignored
     */
    public BigDecimal parse(String text, boolean grouping) {
        // A null text throws here; strip removes Unicode whitespace, not just ASCII.
        String ascii = toAscii(text.strip(), grouping);
        if (ascii == null || !PLAIN.matcher(ascii).matches()) {
            return null;
        }
        // A locale may end a number with its separator ("5,"); BigDecimal's grammar does not.
        return new BigDecimal(ascii.endsWith(".") ? ascii.substring(0, ascii.length() - 1) : ascii);
    }

    /**
     * Returns null on any character that has no role in this locale, so the caller rejects the
     * text instead of reading part of it.
     */
    private String toAscii(String text, boolean grouping) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                out.append(c);
            } else if (c >= zero && c <= zero + 9) {
                out.append((char) ('0' + (c - zero)));
            } else if (c == separator) {
                out.append('.');
            } else if (grouping && (c == this.grouping || Character.isSpaceChar(c) && Character.isSpaceChar(this.grouping))) {
                // grouping separators are dropped; any space counts when the locale groups with a space
            } else if (!grouping && c == '.') {
                // without grouping, a period is accepted as the decimal point as well
                out.append('.');
            } else if (c == minus || c == '-' || c == '\u2212') {
                // Minus signs are translated anywhere in the text; a misplaced one yields "5-" and
                // is then rejected by PLAIN.
                out.append('-');
            } else if (c == '+' && out.isEmpty()) {
                // a leading plus sign is dropped
            } else if (c == '\u200e' || c == '\u200f' || c == '\u061c') {
                // invisible direction marks are ignored
            } else {
                return null;
            }
        }
        return out.toString();
    }

    /** Whether {@code c} is an ASCII digit or a digit of this locale's family. */
    public boolean isDigit(char c) {
        // Uses the same consecutive-digits assumption as localize and toAscii.
        return (c >= '0' && c <= '9') || (c >= zero && c <= zero + 9);
    }
}
