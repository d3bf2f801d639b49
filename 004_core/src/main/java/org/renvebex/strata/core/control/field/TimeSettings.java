/*
 * Holds the time picker's display options: an optional forced clock format, whether seconds are
 * shown (which sets the truncation unit), and a minute step that must divide an hour evenly.
 */
package org.renvebex.strata.core.control.field;

import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.renvebex.strata.api.control.attribute.value.HasTime;
import org.renvebex.strata.core.text.DateFormats;

final class TimeSettings {

    private HasTime.ClockFormat clockFormat;
    private boolean seconds;
    /**
     * Default step of one minute, which always passes the divisor check.
     */
    private int minuteStep = 1;

    Optional<HasTime.ClockFormat> clockFormat() {
        return Optional.ofNullable(this.clockFormat);
    }

    void setClockFormat(final HasTime.ClockFormat clockFormat) {
        this.clockFormat = clockFormat;
    }

    boolean twelveHour(final DateFormats formats) {
        // With no explicit format the date formats decide; with one, only H12 gives twelve-hour.
        return this.clockFormat == null ? formats.isTwelveHour() : this.clockFormat == HasTime.ClockFormat.H12;
    }

    boolean seconds() {
        return this.seconds;
    }

    /**
     * Sets whether seconds are shown.
     *
     * @return {@code true} if the setting changed
     */
    boolean setSeconds(final boolean seconds) {
        if (seconds == this.seconds) {
            return false;
        }
        this.seconds = seconds;
        return true;
    }

    ChronoUnit unit() {
        // Unit the picked time is truncated to: seconds when seconds are shown, otherwise minutes.
        return this.seconds ? ChronoUnit.SECONDS : ChronoUnit.MINUTES;
    }

    int minuteStep() {
        return this.minuteStep;
    }

    void setMinuteStep(final int step) {
        // The range check runs first, so 0 is rejected before the modulo could divide by zero. 15
        // passes (60 % 15 = 0); 7 fails (60 % 7 = 4).
        if (step < 1 || step > 60 || 60 % step != 0) {
            throw new IllegalArgumentException("The minute step must divide 60: " + step);
        }
        this.minuteStep = step;
    }

}
