package org.renvebex.strata.core.text;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.Month;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.spi.Translator;

/// 
/// Day/month/year presentation for a [Locale].
/// 
/// Each field is resolved from a translation key when present and non-empty, else from the
/// JDK's locale data:
/// 
/// - Month/weekday names and order -- `strata.date.month.§NUM` (1 = January … 12 = December),
///   `strata.date.month.short.§NUM`, `strata.date.weekday.short.§NUM` (1 = Monday … 7 = Sunday),
///   `strata.date.first_weekday`, `strata.date.order` (three of `d`, `m`, `y` – e.g. `ymd`, `mdy`)
/// - Time features -- `strata.time.clock` (`12`/`24`), `strata.time.am`/`pm`, and the
///   `strata.date.separator` field separator
@SuppressWarnings("unused")
public final class DateFormats {

    /// 
    /// The order of fields within a numeric short date
    /// 
    public enum Part {DAY, MONTH, YEAR}

    /**
     * Written and read without a lock, so two threads may each build an instance on a language
     * change; the last write wins and both results are equally valid.
     */
    private static volatile DateFormats cached;

    private final Locale locale;
    private final long version;

    /**
     * Indexed by Month.getValue() - 1, so index 0 is January and 11 is December.
     */
    private final String[] months; // index 0..11, full names
    private final String[] shortMonths; // index 0..11
    /**
     * Indexed by DayOfWeek.getValue() - 1, so index 0 is Monday and 6 is Sunday.
     */
    private final String[] weekdays; // index 0..6 (Mon..Sun), short names

    private final DayOfWeek firstDayOfWeek;
    private final List<Part> order;
    private final String separator;
    private final String timeSeparator;
    private final boolean twelveHour;
    private final String am;
    private final String pm;

    private DateFormats(final Translator translator, final Locale locale, final long version) {
        this.locale = locale;
        this.version = version;
        this.months = new String[12];
        this.shortMonths = new String[12];

        for (final var month : Month.values()) {
            final var index = month.getValue();
            this.months[index - 1] = key(translator, "strata.date.month." + index)
                    .orElseGet(() -> name(month, TextStyle.FULL_STANDALONE, TextStyle.FULL, locale));
            this.shortMonths[index - 1] = key(translator, "strata.date.month.short." + index)
                    .orElseGet(() -> name(month, TextStyle.SHORT_STANDALONE, TextStyle.SHORT, locale));
        }

        this.weekdays = new String[7];

        for (final var day : DayOfWeek.values()) {
            final var index = day.getValue();
            this.weekdays[index - 1] = key(translator, "strata.date.weekday.short." + index)
                    .orElseGet(() -> {
                        // Some locales give standalone short weekday names as digits, so the
                        // format-context name is used instead.
                        final var standalone = day.getDisplayName(TextStyle.SHORT_STANDALONE, locale);
                        return isNumber(standalone) ? day.getDisplayName(TextStyle.SHORT, locale) : standalone;
                    });
        }

        this.firstDayOfWeek = key(translator, "strata.date.first_weekday").flatMap(DateFormats::weekday)
                .orElseGet(() -> WeekFields.of(locale).getFirstDayOfWeek());

        // A null time style asks only for the date part of the localized short pattern.
        final var datePattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                FormatStyle.SHORT, null, IsoChronology.INSTANCE, locale);

        this.order = key(translator, "strata.date.order").flatMap(DateFormats::order)
                .orElseGet(() -> patternOrder(datePattern));
        // Unlike the other keys, an empty separator is filtered twice; an empty string can never
        // become the separator.
        this.separator = key(translator, "strata.date.separator").filter(value -> !value.isEmpty())
                .orElseGet(() -> patternSeparator(datePattern, "dMLyuY", "/"));

        final var timePattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                null, FormatStyle.SHORT, IsoChronology.INSTANCE, locale);

        // Only "12" or "24" after trimming override the locale; any other value falls back to the
        // pattern's hour letters.
        this.twelveHour = key(translator, "strata.time.clock").map(String::trim)
                .filter(value -> value.equals("12") || value.equals("24"))
                .map(value -> value.equals("12"))
                .orElseGet(() -> unquoted(timePattern).indexOf('h') >= 0 || unquoted(timePattern).indexOf('K') >= 0);
        this.timeSeparator = patternSeparator(timePattern, "hHkKms", ":");

        // Markers come from formatting 09:00 and 21:00 with the locale's "a" field, so they follow
        // the JDK's locale data.
        final var half = DateTimeFormatter.ofPattern("a", locale);

        this.am = key(translator, "strata.time.am").filter(value -> !value.isBlank())
                .orElseGet(() -> half.format(LocalTime.of(9, 0)));
        this.pm = key(translator, "strata.time.pm").filter(value -> !value.isBlank())
                .orElseGet(() -> half.format(LocalTime.of(21, 0)));
    }

    /// 
    /// The formats for the current translator — cached and rebuilt on a language change; readable
    /// from any thread
    /// 
    /// @return The current formats
    public static DateFormats current() {
        final var translator = Translations.translator();
        final var version = Translations.version();
        // A null locale fails here rather than later inside the JDK lookups.
        final var locale = Objects.requireNonNull(translator.locale(), "The translator's locale");

        // Read the volatile once, so the check and the return refer to the same instance.
        final var last = cached;

        // Both version and locale must match; a translator change that keeps the version still
        // rebuilds when the locale differs.
        if (last != null && last.version == version && last.locale.equals(locale)) {
            return last;
        }

        final var made = new DateFormats(translator, locale, version);
        cached = made;
        return made;
    }

    /// 
    /// Build formats resolved against a given translator
    /// 
    /// @param translator The translator to resolve against
    /// @return The formats
    public static DateFormats of(final Translator translator) {
        // This bypasses the shared cache and always builds a fresh instance.
        return new DateFormats(translator, Objects.requireNonNull(translator.locale(), "The translator's locale"), translator.version());
    }

    /// 
    /// @return The locale the formats render for
    public Locale locale() {
        return this.locale;
    }

    /// 
    /// @param month The month (Java enum)
    /// @return The full month name
    public String monthName(final Month month) {
        return this.months[month.getValue() - 1];
    }

    /// 
    /// @param month The month (Java enum)
    /// @return The short month name
    public String shortMonthName(final Month month) {
        return this.shortMonths[month.getValue() - 1];
    }

    /// 
    /// @param day The day-of-week (Java enum)
    /// @return The short day-of-week name
    public String shortWeekdayName(final DayOfWeek day) {
        return this.weekdays[day.getValue() - 1];
    }

    /// 
    /// @return The first day of week
    public DayOfWeek firstDayOfWeek() {
        return this.firstDayOfWeek;
    }

    /// 
    /// @return The order of day/month/year within a short date
    public List<Part> order() {
        return this.order;
    }

    /// 
    /// @return The short date field separator
    public String separator() {
        return this.separator;
    }

    /// 
    /// @return The time-of-day separator (`:` in most locales)
    public String timeSeparator() {
        return this.timeSeparator;
    }

    /// 
    /// @return True for 12-hour clocks, false for 24-hour
    public boolean isTwelveHour() {
        return this.twelveHour;
    }

    /// 
    /// @return The ante-meridiem marker
    public String am() {
        return this.am;
    }

    /// 
    /// @return The post-meridiem marker
    public String pm() {
        return this.pm;
    }

    private static Optional<String> key(final Translator translator, final String key) {
        // An empty translation counts as absent, so every field falls back to the JDK data.
        return translator.translate(key).filter(value -> !value.isEmpty());
    }

    // a name that comes out as digits in the preferred style falls back to the other style
    private static String name(final Month month, final TextStyle style, final TextStyle fallback, final Locale locale) {
        final var name = month.getDisplayName(style, locale);
        return isNumber(name) ? month.getDisplayName(fallback, locale) : name;
    }

    private static boolean isNumber(final String text) {
        // An empty string is not a number, so an empty display name is kept as it is.
        return !text.isEmpty() && text.chars().allMatch(Character::isDigit);
    }

    private static Optional<DayOfWeek> weekday(final String value) {
        try {
            final var day = Integer.parseInt(value.trim());
            return day >= 1 && day <= 7 ? Optional.of(DayOfWeek.of(day)) : Optional.empty();
        } catch (final NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<List<Part>> order(final String value) {
        final var letters = value.trim().toLowerCase(Locale.ROOT);

        // Three letters that contain d, m and y are necessarily a permutation, so the default
        // branch below only ever sees 'y'.
        if (letters.length() != 3 || letters.indexOf('d') < 0 || letters.indexOf('m') < 0 || letters.indexOf('y') < 0) {
            return Optional.empty();
        }

        final var parts = new Part[3];

        for (var i = 0; i < 3; i++) {
            parts[i] = switch (letters.charAt(i)) {
                case 'd' -> Part.DAY;
                case 'm' -> Part.MONTH;
                default -> Part.YEAR;
            };
        }

        return Optional.of(List.of(parts));
    }

    /**
     * Each quote and every quoted character becomes a space, so offsets line up with the source
     * pattern; "d 'de' MMM" keeps its length.
     */
    private static String unquoted(final String pattern) {
        final var out = new StringBuilder(pattern.length());
        var quoted = false;

        for (var i = 0; i < pattern.length(); i++) {
            final var c = pattern.charAt(i);

            if (c == '\'') {
                quoted = !quoted;
                out.append(' ');
            } else {
                out.append(quoted ? ' ' : c);
            }
        }

        return out.toString();
    }

    // the order follows the first occurrence of each field; when the pattern lacks a field the
    // day/month/year order is assumed
    private static List<Part> patternOrder(final String pattern) {
        final var plain = unquoted(pattern);
        final var day = firstOf(plain, "d");
        final var month = firstOf(plain, "ML");
        final var year = firstOf(plain, "yuY");

        if (day < 0 || month < 0 || year < 0) {
            return List.of(Part.DAY, Part.MONTH, Part.YEAR);
        }
        // For example, "y/MM/dd" has year 0, month 2 and day 5, which gives YEAR, MONTH, DAY.
        if (year < month && year < day) {
            return month < day ? List.of(Part.YEAR, Part.MONTH, Part.DAY) : List.of(Part.YEAR, Part.DAY, Part.MONTH);
        }
        if (month < day) {
            return year < day ? List.of(Part.MONTH, Part.YEAR, Part.DAY) : List.of(Part.MONTH, Part.DAY, Part.YEAR);
        }
        return year < month ? List.of(Part.DAY, Part.YEAR, Part.MONTH) : List.of(Part.DAY, Part.MONTH, Part.YEAR);
    }

    private static int firstOf(final String pattern, final String letters) {
        for (var i = 0; i < pattern.length(); i++) {
            if (letters.indexOf(pattern.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    // the literal between the first field's letter run (dd, MM) and the next field
    private static String patternSeparator(final String pattern, final String fields, final String fallback) {
        final var plain = unquoted(pattern);
        final var start = firstOf(plain, fields);

        if (start < 0) {
            return fallback;
        }

        var end = start;

        // This skips the whole letter run, so "dd.MM.yy" ends at 2 and not 1.
        while (end < plain.length() && plain.charAt(end) == plain.charAt(start)) {
            end++;
        }

        // skip non-letter literals; a letter that is not a field ends the search
        var next = end;

        // Stops at a field letter, at any other letter or at the end, whichever comes first.
        while (next < plain.length() && fields.indexOf(plain.charAt(next)) < 0 && !Character.isLetter(plain.charAt(next))) {
            next++;
        }

        if (next >= plain.length() || fields.indexOf(plain.charAt(next)) < 0) {
            return fallback;
        }

        // Cuts from the original pattern so quoted literals survive, minus their quotes; "dd 'de'
        // MM" gives "de".
        final var between = pattern.substring(end, next).replace("'", "");
        final var trimmed = between.strip();

        if (!trimmed.isEmpty()) {
            return trimmed;
        }

        // A separator made only of whitespace collapses to one space; no gap at all means adjacent
        // fields, so the fallback is used.
        return between.isEmpty() ? fallback : " ";
    }
}
