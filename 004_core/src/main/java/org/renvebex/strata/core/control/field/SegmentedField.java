package org.renvebex.strata.core.control.field;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.renvebex.strata.core.text.DateFormats;

/**
 * The segment bookkeeping behind a date/time field: the currently shown values, the focused segment, the
 * incomplete-typing state, and parsing back to dates and times.
 *
 * <p>Values are stored per {@link Kind}; {@code -1} means "empty". A missing value reads back as {@code null}, which is
 * how "no date" and "no time" are distinguished.
 *
 * <p>Typed year digits are counted: the number of digits typed is the year's width, and a year of two or fewer typed
 * digits is windowed around today's year on parse.
 */
final class SegmentedField {

    /**
     * The largest year the segments take.
     */
    static final int MAX_YEAR = 9999;

    /** The editable components a segment can show. */
    enum Kind {
        DAY(2),
        MONTH(2),
        YEAR(4),
        HOUR(2),
        MINUTE(2),
        SECOND(2),
        HALF(0);

        final int digits;

        Kind(final int digits) {
            this.digits = digits;
        }
    }

    private final List<Kind> kinds = new ArrayList<>();
    private final List<String> literals = new ArrayList<>();
    private final int[] values = new int[Kind.values().length];

    /** Digits typed into the focused segment so far; 0 when no entry is in progress. */
    private int typed;
    /** Digits typed into the visible year, 4 unless editing; two or fewer digits are windowed (see {@link #date}). */
    private int yearDigits;
    private boolean dirty;
    private int focus;
    private boolean twelveHour;
    private int minuteStep;
    private DateFormats formats;

    private long version;

    SegmentedField() {
        Arrays.fill(values, -1);
        this.yearDigits = 4;
        this.focus = -1;
        this.minuteStep = 1;
    }

    /**
     * Rebuilds the segments, restoring focus to the same component when it survives.
     */
    void layout(final DateFormats formats, final boolean date, final boolean time, final boolean twelveHour, final boolean hasSeconds) {
        final Kind focused = focusedKind();
        this.formats = formats;
        this.twelveHour = twelveHour;
        kinds.clear();
        literals.clear();
        if (date) {
            for (final DateFormats.Part part : formats.order()) {
                final Kind kind = switch (part) {
                    case DAY -> Kind.DAY;
                    case MONTH -> Kind.MONTH;
                    case YEAR -> Kind.YEAR;
                };
                add(kind, formats.separator());
            }
        }
        if (time) {
            if (date) {
                // Between the date and the time the date separator is replaced by a space.
                literals.set(literals.size() - 1, " ");
            }
            add(Kind.HOUR, formats.timeSeparator());
            add(Kind.MINUTE, formats.timeSeparator());
            if (hasSeconds) {
                add(Kind.SECOND, formats.timeSeparator());
            }
            if (twelveHour) {
                // The seconds or minutes separator before AM/PM becomes a space.
                literals.set(literals.size() - 1, " ");
                add(Kind.HALF, "");
            }
        }
        // The last segment never has a trailing literal, whatever it was added with.
        literals.set(literals.size() - 1, "");
        // Focus follows the previous kind when it survives, else drops to the first segment; with
        // no prior focus it stays -1. A focused kind that no longer exists gives index 0, not -1.
        this.focus = focused == null ? (focus < 0 ? -1 : 0) : Math.max(0, kinds.indexOf(focused));
        this.typed = 0;
        // Every visible change bumps the version so observers can tell the shown state changed.
        version++;
    }

    private void add(final Kind kind, final String trailingLiteral) {
        kinds.add(kind);
        literals.add(trailingLiteral);
    }

    DateFormats formats() {
        return formats;
    }

    int count() {
        return kinds.size();
    }

    Kind kind(final int index) {
        return kinds.get(index);
    }

    String literal(final int index) {
        return literals.get(index);
    }

    int indexOf(final Kind kind) {
        return kinds.indexOf(kind);
    }

    long version() {
        return version;
    }

    void setMinuteStep(final int step) {
        this.minuteStep = step;
    }

    /**
     * Shows the given values; a {@code null} part leaves its segments empty.
     */
    void load(final LocalDate date, final LocalTime time) {
        Arrays.fill(values, -1);
        if (date != null) {
            values[Kind.DAY.ordinal()] = date.getDayOfMonth();
            values[Kind.MONTH.ordinal()] = date.getMonthValue();
            values[Kind.YEAR.ordinal()] = date.getYear();
        }
        if (time != null) {
            setTimeParts(time);
        }
        typed = 0;
        yearDigits = 4;
        dirty = false;
        version++;
    }

    /**
     * Fills the segments the user has not entered, leaving edits untouched.
     */
    void fill(final LocalDate date, final LocalTime time) {
        var changed = false;
        if (date != null) {
            changed |= fillPart(Kind.DAY, date.getDayOfMonth());
            changed |= fillPart(Kind.MONTH, date.getMonthValue());
            // Reset before filling: an empty year shows a full four-digit value, while a typed
            // short year keeps its width and is still windowed.
            if (values[Kind.YEAR.ordinal()] < 0) {
                // Restore the full width only when the year is empty; an entered year keeps its typed width.
                yearDigits = 4;
            }
            changed |= fillPart(Kind.YEAR, date.getYear());
        }
        if (time != null) {
            changed |= fillPart(Kind.HOUR, shownHour(time.getHour()));
            changed |= fillPart(Kind.MINUTE, time.getMinute());
            changed |= fillPart(Kind.SECOND, time.getSecond());
            changed |= fillPart(Kind.HALF, time.getHour() >= 12 ? 1 : 0);
        }
        if (changed) {
            dirty = true;
            version++;
        }
    }

    /**
     * Only empty (-1) parts are filled, so user-entered values are never overwritten; returns
     * whether anything changed.
     */
    private boolean fillPart(final Kind kind, final int value) {
        if (values[kind.ordinal()] >= 0) {
            return false;
        }
        values[kind.ordinal()] = value;
        return true;
    }

    private void setTimeParts(final LocalTime time) {
        values[Kind.HOUR.ordinal()] = shownHour(time.getHour());
        values[Kind.MINUTE.ordinal()] = time.getMinute();
        values[Kind.SECOND.ordinal()] = time.getSecond();
        values[Kind.HALF.ordinal()] = time.getHour() >= 12 ? 1 : 0;
    }

    private int shownHour(final int hour) {
        if (!twelveHour) {
            return hour;
        }
        final var twelve = hour % 12;
        // In twelve-hour display both midnight and noon show as 12.
        return twelve == 0 ? 12 : twelve;
    }

    /**
     * Replaces a single component as a completed value.
     */
    void setPart(final Kind kind, final int value) {
        values[kind.ordinal()] = value;
        if (kind == Kind.YEAR) {
            // A set year is a full-width year.
            yearDigits = 4;
        }
        typed = 0;
        dirty = true;
        version++;
    }

    int part(final Kind kind) {
        return values[kind.ordinal()];
    }

    boolean isDirty() {
        return dirty;
    }

    boolean isComplete() {
        for (final Kind kind : kinds) {
            if (values[kind.ordinal()] < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The shown date, or {@code null} when a date segment is unfilled or out of range.
     *
     * <p>A year of two or fewer typed digits is placed in the hundred years starting fifty years before
     * {@code today}. A day past the end of the month is clamped to the month's last day. A resulting year outside
     * 1 to {@link #MAX_YEAR} gives {@code null}.
     */
    LocalDate date(final LocalDate today) {
        final var day = values[Kind.DAY.ordinal()];
        final var month = values[Kind.MONTH.ordinal()];
        var year = values[Kind.YEAR.ordinal()];

        if (day < 1 || day > 31 || month < 1 || month > 12 || year < 0) {
            return null;
        }

        // Only a year of one or two typed digits is windowed; a typed "0042" keeps its four digits
        // and stays year 42. The window always spans the hundred years from today minus 50, so
        // with today in 2024, 30 gives 2030 and 80 gives 1980.
        if (yearDigits <= 2 && year < 100) {
            final var start = today.getYear() - 50;
            // floorMod keeps the offset in 0..99 even when year - start is negative, so the
            // windowed year always lands in start..start+99.
            year = start + Math.floorMod(year - start, 100);
        }
        if (year < 1 || year > MAX_YEAR) {
            return null;
        }

        final var yearMonth = YearMonth.of(year, month);
        // A day past the month's end is clamped, so 31 with month 2 in 2023 becomes February 28.
        return yearMonth.atDay(Math.min(day, yearMonth.lengthOfMonth()));
    }

    /**
     * The shown time, or {@code null} when a time segment is unfilled or out of range. Carries the seconds only when
     * the mode has a seconds segment.
     */
    LocalTime time() {
        var hour = values[Kind.HOUR.ordinal()];
        final var minute = values[Kind.MINUTE.ordinal()];
        // Without a seconds segment a leftover seconds value is ignored and 0 is used.
        final var second = kinds.contains(Kind.SECOND) ? values[Kind.SECOND.ordinal()] : 0;

        if (minute < 0 || minute > 59 || second < 0 || second > 59) {
            return null;
        }
        if (twelveHour) {
            final var half = values[Kind.HALF.ordinal()];
            if (hour < 1 || hour > 12 || half < 0) {
                return null;
            }
            // Maps 12 AM to 0 and 12 PM to 12: hour % 12 turns 12 into 0 before the half adds 12.
            hour = (hour % 12) + (half == 1 ? 12 : 0);
        } else if (hour < 0 || hour > 23) {
            return null;
        }
        return LocalTime.of(hour, minute, second);
    }

    int focus() {
        return focus;
    }

    Kind focusedKind() {
        return focus >= 0 && focus < kinds.size() ? kinds.get(focus) : null;
    }

    void setFocus(final int index) {
        final var next = index < 0 || kinds.isEmpty() ? -1 : Math.min(index, kinds.size() - 1);
        // Refocusing the same segment still ends an entry in progress, so the next digit starts a
        // new value.
        if (next != focus || typed != 0) {
            finishTyping();
            focus = next;
            version++;
        }
    }

    /**
     * Moves focus to the adjacent segment, returning {@code false} when there is none.
     */
    boolean moveFocus(final int by) {
        if (focus < 0) {
            return false;
        }
        final var next = focus + by;
        if (next < 0 || next >= kinds.size()) {
            return false;
        }
        setFocus(next);
        return true;
    }

    private void finishTyping() {
        // Leaving the year mid-entry records how many digits were typed, so a year left at 24 is
        // windowed on parse.
        if (typed > 0 && focusedKind() == Kind.YEAR) {
            yearDigits = typed;
        }
        typed = 0;
    }

    /**
     * Types a digit into the focused segment and advances once the part can take no more.
     */
    boolean typeDigit(final int digit) {
        final var kind = focusedKind();
        if (kind == null || kind == Kind.HALF) {
            return false;
        }
        final var max = max(kind);
        // Digits carry only while an entry is in progress and the segment holds a value; the first
        // digit of an entry replaces the old value.
        final var carried = typed != 0 && values[kind.ordinal()] >= 0;
        var value = carried ? values[kind.ordinal()] * 10 + digit : digit;
        typed = typed == 0 ? 1 : typed + 1;
        // An overflowing carried value restarts the entry with the new digit alone; typing 1 then
        // 5 in a twelve-hour hour gives 15 > 12, so the hour becomes 5 with one digit typed.
        if (value > max) {
            value = digit;
            typed = 1;
        }
        values[kind.ordinal()] = value;
        if (kind == Kind.YEAR) {
            yearDigits = typed;
        }
        dirty = true;
        version++;

        // Advances once the width is full or no further digit can fit; typing 4 into a month gives
        // 40 > 12, so it advances after one digit.
        if (typed >= kind.digits || value * 10 > max) {
            typed = 0;
            moveFocus(1);
        }
        return true;
    }

    /**
     * Sets AM/PM from a letter matching the start of the format's names, toggling when both names start with it.
     */
    boolean typeLetter(final int codePoint) {
        if (focusedKind() != Kind.HALF) {
            return false;
        }
        final var letter = Character.toLowerCase(codePoint);
        final var am = startsWith(formats.am(), letter);
        final var pm = startsWith(formats.pm(), letter);
        if (!am && !pm) {
            return false;
        }
        final var current = values[Kind.HALF.ordinal()];
        // When both AM and PM names start with the letter it toggles, so an empty half (-1)
        // becomes 0.
        values[Kind.HALF.ordinal()] = (am && pm) ? (current == 0 ? 1 : 0) : (am ? 0 : 1);
        dirty = true;
        version++;
        return true;
    }

    private boolean startsWith(final String name, final int letter) {
        return !name.isEmpty() && Character.toLowerCase(name.codePointAt(0)) == letter;
    }

    /**
     * Lets a literal's character advance out of a filled segment.
     *
     * <p>Whitespace other than a plain space is never taken as a separator.
     */
    boolean typeSeparator(final int codePoint) {
        // Only a plain space is checked against the literals; other whitespace is left for the
        // caller.
        if (Character.isWhitespace(codePoint) && codePoint != ' ') {
            return false;
        }
        var any = false;
        for (final var literal : literals) {
            if (literal.indexOf(codePoint) >= 0) {
                any = true;
                break;
            }
        }
        if (!any) {
            return false;
        }
        final var kind = focusedKind();
        // A separator typed into an empty segment is consumed but does not advance, so a stray
        // separator cannot skip a segment.
        if (kind == null || values[kind.ordinal()] < 0) {
            return true;
        }
        finishTyping();
        moveFocus(1);
        version++;
        return true;
    }

    boolean clearFocused() {
        final var kind = focusedKind();
        if (kind == null) {
            return false;
        }
        values[kind.ordinal()] = -1;
        typed = 0;
        if (kind == Kind.YEAR) {
            yearDigits = 4;
        }
        dirty = true;
        version++;
        return true;
    }

    /**
     * Steps the focused segment up or down, wrapping within its range; the day wraps within the days of the shown
     * month and the year is clamped to 1 to {@link #MAX_YEAR}.
     *
     * <p>An empty segment takes {@code now}'s value instead, whichever the direction.
     */
    boolean step(final int direction, final LocalDateTime now) {
        final var kind = focusedKind();
        if (kind == null) {
            return false;
        }
        final var current = values[kind.ordinal()];
        final int next;
        if (current < 0) {
            next = switch (kind) {
                case DAY -> now.getDayOfMonth();
                case MONTH -> now.getMonthValue();
                case YEAR -> now.getYear();
                case HOUR -> shownHour(now.getHour());
                // Now's minute is rounded down onto the step grid, so 14:07 with step 5 gives 05.
                case MINUTE -> now.getMinute() - now.getMinute() % minuteStep;
                case SECOND -> now.getSecond();
                case HALF -> now.getHour() >= 12 ? 1 : 0;
            };
        } else {
            next = switch (kind) {
                case DAY -> wrap(current + direction, 1, daysInMonth());
                case MONTH -> wrap(current + direction, 1, 12);
                case YEAR -> Math.max(1, Math.min(MAX_YEAR, current + direction));
                case HOUR -> twelveHour ? wrap(current + direction, 1, 12) : wrap(current + direction, 0, 23);
                case MINUTE -> stepMinute(current, direction);
                case SECOND -> wrap(current + direction, 0, 59);
                case HALF -> current == 0 ? 1 : 0;
            };
        }
        values[kind.ordinal()] = next;
        typed = 0;
        if (kind == Kind.YEAR) {
            yearDigits = 4;
        }
        dirty = true;
        version++;
        return true;
    }

    /**
     * Steps the minute in units of the configured step, snapping a free-typed minute that is off the grid onto it —
     * stepping 07 up with a step of 15 lands on 15.
     */
    private int stepMinute(final int current, final int direction) {
        final var step = minuteStep;
        if (direction > 0) {
            // Stepping up always lands on the next multiple of the step, wrapping past 59 to 0; 50
            // up with step 15 gives 60 % 60 = 0.
            return ((current / step + 1) * step) % 60;
        }
        // An off-grid minute snaps down to the grid first; only an on-grid minute moves by a full
        // step. With step 15, 07 down gives 0 and 0 down gives -15, which wraps to 45.
        final var down = current % step != 0 ? current - current % step : current - step;
        return down < 0 ? 60 - step : down;
    }

    private int daysInMonth() {
        final var month = values[Kind.MONTH.ordinal()];
        if (month < 1 || month > 12) {
            return 31;
        }
        // Without a full-width year the month's longest length applies.
        final var year = values[Kind.YEAR.ordinal()];
        // A year of two or fewer typed digits is not yet placed, so February allows 29 days until
        // the year is known.
        return year < 1 || yearDigits <= 2 ? Month.of(month).maxLength() : YearMonth.of(year, month).lengthOfMonth();
    }

    private static int wrap(final int value, final int min, final int max) {
        if (value > max) {
            return min;
        }
        return value < min ? max : value;
    }

    private int max(final Kind kind) {
        return switch (kind) {
            case DAY -> 31;
            case MONTH -> 12;
            case YEAR -> MAX_YEAR;
            case HOUR -> twelveHour ? 12 : 23;
            case MINUTE, SECOND -> 59;
            case HALF -> 1;
        };
    }

    /**
     * The text a segment shows: the value padded to the part's width, with "-" marks when empty, and the unpadded
     * typed digits while an entry is in progress.
     */
    String text(final int index) {
        final var kind = kinds.get(index);
        final var value = values[kind.ordinal()];
        if (kind == Kind.HALF) {
            // AM/PM is shown by name; the empty marks are always two dashes since the part has no
            // digit width.
            return value < 0 ? "--" : (value == 0 ? formats.am() : formats.pm());
        }
        if (value < 0) {
            return "-".repeat(kind.digits);
        }
        // A focused segment mid-entry shows its raw digits unpadded, so typing 2 into a minute
        // shows "2" rather than "02".
        if (index == focus && typed > 0) {
            return Integer.toString(value);
        }
        // A short typed year shows two digits, matching how it will be windowed.
        if (kind == Kind.YEAR && yearDigits <= 2 && value < 100) {
            // A short typed year shows as two digits.
            return String.format(Locale.ROOT, "%02d", value);
        }
        return String.format(Locale.ROOT, "%0" + kind.digits + "d", value);
    }
}
