/*
 * Time capability for pickers: an optional current time, an optional 12- or 24-hour clock format,
 * whether seconds are shown, and a minute step. PICK_TIME and TIME_PICKED are the event types for
 * choosing a time, both carrying LocalTime.
 */
package org.renvebex.strata.api.control.attribute.value;

import java.time.LocalTime;
import java.util.Optional;

import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;

public interface HasTime<S extends HasTime<S>> extends EventTarget<S> {

    EventType<ValueRequestEvent<HasTime<?>, LocalTime>> PICK_TIME = EventType.valueRequest("has_time.pick");
    EventType<ValueEvent<HasTime<?>, LocalTime>> TIME_PICKED = EventType.valueReport("has_time.picked");

    /**
     * As with dates, an empty Optional reaches the key as null, and the key is tied to
     * TIME_PICKED.
     */
    PropertyKey<HasTime<?>, LocalTime> TIME =
            PropertyKey.of("has_time.time", control -> control.time().orElse(null), HasTime::setTime, HasTime.TIME_PICKED);

    Optional<LocalTime> time();

    S setTime(final LocalTime time);

    S clearTime();

    Optional<ClockFormat> clockFormat();

    S setClockFormat(final ClockFormat format);

    boolean isSecondsShown();

    S setSecondsShown(final boolean shown);

    int minuteStep();

    S setMinuteStep(final int step);

    enum ClockFormat {
        H12,
        H24
    }
}
