/*
 * An immutable, inclusive window of dates whose ends may be null for "unbounded", read as FIRST
 * and LAST. The compact constructor pulls any given end into the FIRST to LAST span; only of()
 * checks that the ends are in order. Beyond the day tests it answers the same question at month,
 * year and decade grain, counting a unit as inside when any part of it overlaps the window.
 */
package org.renvebex.strata.core.control.field;

import java.time.LocalDate;
import java.time.YearMonth;

record DateRange(LocalDate min, LocalDate max) {

    static final LocalDate FIRST = LocalDate.of(1, 1, 1);
    static final LocalDate LAST = LocalDate.of(9999, 12, 31);
    static final DateRange ALL = new DateRange(null, null);

    /**
     * Clamps ends but does not check their order, so callers that build directly must already hold
     * min not after max.
     */
    DateRange {
        min = min == null ? null : limit(min);
        max = max == null ? null : limit(max);
    }

    static DateRange of(final LocalDate min, final LocalDate max) {
        if (min != null && max != null && min.isAfter(max)) {
            throw new IllegalArgumentException("The range must not end before it starts: " + min + " to " + max);
        }
        return new DateRange(min, max);
    }

    /**
     * A day before FIRST becomes FIRST and one after LAST becomes LAST; others pass through.
     */
    private static LocalDate limit(final LocalDate day) {
        if (day.isBefore(FIRST)) {
            return FIRST;
        }
        return day.isAfter(LAST) ? LAST : day;
    }

    LocalDate first() {
        return this.min == null ? FIRST : this.min;
    }

    LocalDate last() {
        return this.max == null ? LAST : this.max;
    }

    boolean contains(final LocalDate day) {
        // Inclusive at both ends.
        return !day.isBefore(this.first()) && !day.isAfter(this.last());
    }

    LocalDate clamp(final LocalDate day) {
        if (day == null) {
            return null;
        }
        if (day.isBefore(this.first())) {
            return this.first();
        }
        return day.isAfter(this.last()) ? this.last() : day;
    }

    // The range's window conformed to whole months, in YearMonth space.

    boolean contains(final YearMonth month) {
        // A month counts if it overlaps the window at all: a window starting on the 15th still
        // contains that whole month.
        return !month.isBefore(YearMonth.from(this.first())) && !month.isAfter(YearMonth.from(this.last()));
    }

    YearMonth clamp(final YearMonth month) {
        if (month.isBefore(YearMonth.from(this.first()))) {
            return YearMonth.from(this.first());
        }
        return month.isAfter(YearMonth.from(this.last())) ? YearMonth.from(this.last()) : month;
    }

    boolean containsYear(final int year) {
        return year >= this.first().getYear() && year <= this.last().getYear();
    }

    boolean containsDecade(final int start) {
        // The decade start to start + 9 overlaps the window; e.g. start 2020 covers 2020 to 2029,
        // so a window opening in 2025 contains it.
        return start + 9 >= this.first().getYear() && start <= this.last().getYear();
    }
}
