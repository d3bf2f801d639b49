/*
 * Date capability for pickers: an optional current date, optional minimum and maximum bounds set
 * together, a predicate filter over dates, and an optional first day of the week. PICK_DATE and
 * DATE_PICKED are the request and report event types for choosing a date, both carrying LocalDate.
 */
package org.renvebex.strata.api.control.attribute.value;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Optional;
import java.util.function.Predicate;

import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;

public interface HasDate<S extends HasDate<S>> extends EventTarget<S> {

    EventType<ValueRequestEvent<HasDate<?>, LocalDate>> PICK_DATE = EventType.valueRequest("has_date.pick");
    EventType<ValueEvent<HasDate<?>, LocalDate>> DATE_PICKED = EventType.valueReport("has_date.picked");

    /**
     * The getter unwraps the Optional to null, so the key sees null when no date is set; the key
     * is tied to DATE_PICKED.
     */
    PropertyKey<HasDate<?>, LocalDate> DATE =
            PropertyKey.of("has_date.date", control -> control.date().orElse(null), HasDate::setDate, DATE_PICKED);

    Optional<LocalDate> date();

    S setDate(final LocalDate date);

    S clearDate();

    Optional<LocalDate> minDate();

    Optional<LocalDate> maxDate();

    S setDateRange(final LocalDate min, final LocalDate max);

    S setDateFilter(final Predicate<? super LocalDate> filter);

    Optional<DayOfWeek> firstDayOfWeek();

    S setFirstDayOfWeek(final DayOfWeek dayOfWeek);
}
