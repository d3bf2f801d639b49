package org.renvebex.strata.core.text;

import java.util.Locale;

import org.renvebex.strata.api.text.PluralCategory;

/**
 * Selects the {@link PluralCategory} for a count in a locale, after the CLDR plural rules for cardinals.
 *
 * <p>Only integer counts are handled, in a dependency-free switch.
 */
public final class PluralRules {
    private PluralRules() {
    }

    /** The category for {@code count} in {@code locale}; the language drives selection, plus the country for Portuguese. */
    public static PluralCategory select(Locale locale, long count) {
        // Math.abs(Long.MIN_VALUE) stays negative, so that count is mapped to MAX_VALUE to keep n
        // non-negative; both end in ...808/...807, which change categories only where the last
        // digits differ.
        long n = count == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(count);
        long n10 = n % 10;
        long n100 = n % 100;

        // Only the language code is switched on; a region or script variant falls into its
        // language's case, except Portuguese.
        return switch (locale.getLanguage()) {
            // 1: i = 0, 1.
            case "fr" -> n <= 1 ? PluralCategory.ONE : millions(n);
            // European Portuguese: one for 1 only; elsewhere one for 0 and 1.
            case "pt" -> "PT".equals(locale.getCountry())
                ? (n == 1 ? PluralCategory.ONE : millions(n))
                : (n <= 1 ? PluralCategory.ONE : millions(n));
            // 1: n = 1 (these locales do not distinguish 0 from the plural).
            case "es", "it", "ca" -> n == 1 ? PluralCategory.ONE : millions(n);
            // 1: i = 0..1.
            case "hy", "ff", "kab", "am", "as", "bn", "doi", "fa", "gu", "hi",
                 "kn", "pcm", "zu", "ak", "bho", "guw", "ln", "mg", "nso", "pa",
                 "ti", "wa", "si" -> n <= 1 ? PluralCategory.ONE : PluralCategory.OTHER;
            // one: n % 10 = 1 and n % 100 != 11.
            case "is", "mk" -> n10 == 1 && n100 != 11 ? PluralCategory.ONE : PluralCategory.OTHER;
            // 1: v = 0 and i % 10 = 1 and i % 100 != 11.
            // few: v = 0 and i % 10 = 2..4 and i % 100 not in 12..14.
            case "ru", "uk", "be" -> n10 == 1 && n100 != 11 ? PluralCategory.ONE
                : (n10 >= 2 && n10 <= 4 && (n100 < 12 || n100 > 14)) ? PluralCategory.FEW
                : PluralCategory.MANY;
            // Unlike ru, one is exactly 1, so 21 is many in Polish where Russian gives one.
            case "pl" -> n == 1 ? PluralCategory.ONE
                : (n10 >= 2 && n10 <= 4 && (n100 < 12 || n100 > 14)) ? PluralCategory.FEW
                : PluralCategory.MANY;
            // one: i = 1   few: i = 2..4
            case "cs", "sk" -> n == 1 ? PluralCategory.ONE : (n >= 2 && n <= 4 ? PluralCategory.FEW : PluralCategory.OTHER);
            // one: i % 10 = 1 and i % 100 != 11   few: i % 10 = 2..4 and i % 100 not in 12..14
            case "hr", "sr", "bs", "sh" -> n10 == 1 && n100 != 11 ? PluralCategory.ONE
                : (n10 >= 2 && n10 <= 4 && (n100 < 12 || n100 > 14)) ? PluralCategory.FEW
                : PluralCategory.OTHER;
            // one: v = 0 and i % 100 = 1   two: ... i % 100 = 2   few: ... i % 100 = 3..4
            case "sl" -> switch ((int) n100) {
                // Only the last two digits matter, so 101 is one and 102 is two.
                case 1 -> PluralCategory.ONE;
                case 2 -> PluralCategory.TWO;
                case 3, 4 -> PluralCategory.FEW;
                default -> PluralCategory.OTHER;
            };
            // one: n % 10 = 1 and n % 100 not in 11..19   few: n % 10 = 2..9 and n % 100 not in 11..19
            case "lt" -> (n100 >= 11 && n100 <= 19) ? PluralCategory.OTHER
                : (n10 == 1 ? PluralCategory.ONE : (n10 >= 2 ? PluralCategory.FEW : PluralCategory.OTHER));
            // zero: n % 10 = 0 or n % 100 in 11..19   one: n % 10 = 1 and n % 100 != 11
            case "lv", "prg" -> (n10 == 0 || (n100 >= 11 && n100 <= 19)) ? PluralCategory.ZERO
                : (n10 == 1 ? PluralCategory.ONE : PluralCategory.OTHER);
            // one: i = 1 and v = 0   few: v != 0 or i = 0 or i % 100 = 1..19
            case "ro", "mo" -> n == 1 ? PluralCategory.ONE
                : ((n != 0 && (n100 < 1 || n100 > 19)) ? PluralCategory.OTHER : PluralCategory.FEW);
            // zero: n = 0   one: n = 1   two: n = 2   few: n % 100 = 3..10   many: n % 100 = 11..99
            case "ar", "ars" -> n <= 2 ? (n == 0 ? PluralCategory.ZERO : (n == 1 ? PluralCategory.ONE : PluralCategory.TWO))
                : (n100 >= 3 && n100 <= 10 ? PluralCategory.FEW : (n100 >= 11 ? PluralCategory.MANY : PluralCategory.OTHER));
            // one: i = 1   two: i = 2
            case "he", "iw" -> n == 1 ? PluralCategory.ONE : (n == 2 ? PluralCategory.TWO : PluralCategory.OTHER);
            // one: i = 1   two: i = 2   few: n = 3..6   many: n = 7..10
            case "ga" -> n == 1 ? PluralCategory.ONE : (n == 2 ? PluralCategory.TWO
                : (n >= 3 && n <= 6 ? PluralCategory.FEW : (n >= 7 && n <= 10 ? PluralCategory.MANY : PluralCategory.OTHER)));
            // one: n in 1,11   two: n in 2,12   few: n in 3..10,13..19
            case "gd" -> (n == 1 || n == 11) ? PluralCategory.ONE
                : ((n == 2 || n == 12) ? PluralCategory.TWO
                : ((n >= 3 && n <= 19) ? PluralCategory.FEW : PluralCategory.OTHER));
            // keyed off the integer part folded to 0..7: 0→zero, 1→one, 2→two, 3→few, 6→many.
            case "cy" -> switch ((int) Math.min(n, 7)) {
                // min(n, 7) folds every count above 6 into OTHER, so 7, 8 and 1000 all give other.
                case 0 -> PluralCategory.ZERO;
                case 1 -> PluralCategory.ONE;
                case 2 -> PluralCategory.TWO;
                case 3 -> PluralCategory.FEW;
                case 6 -> PluralCategory.MANY;
                default -> PluralCategory.OTHER;
            };
            // one: n = 1   two: n = 2   few: n = 0 or n % 100 = 3..10   many: n % 100 = 11..19
            case "mt" -> n == 1 ? PluralCategory.ONE
                : (n == 2 ? PluralCategory.TWO
                : ((n == 0 || (n100 >= 3 && n100 <= 10)) ? PluralCategory.FEW
                : ((n100 >= 11 && n100 <= 19) ? PluralCategory.MANY : PluralCategory.OTHER)));
            // CJK, Southeast Asian, and the other no-plural block: every count is "other".
            case "ja", "zh", "ko", "th", "vi", "id", "ms", "lo", "my", "km", "yo",
                 "ig", "jv", "su", "bo", "dz", "ii", "kea", "ses", "sg", "to", "wo",
                 "yue", "sah", "kde", "nqo", "osa", "jbo" -> PluralCategory.OTHER;
            // Everything else: one for 1, other otherwise.
            default -> n == 1 ? PluralCategory.ONE : PluralCategory.OTHER;
        };
    }

    // Exact non-zero multiples of a million are "many", other counts "other".
    private static PluralCategory millions(long n) {
        // n is non-negative here; the zero test keeps 0 out of MANY even though 0 % 1_000_000 is
        // 0. Example: 2_000_000 gives many, 2_000_001 gives other.
        return (n != 0 && n % 1_000_000 == 0) ? PluralCategory.MANY : PluralCategory.OTHER;
    }
}
