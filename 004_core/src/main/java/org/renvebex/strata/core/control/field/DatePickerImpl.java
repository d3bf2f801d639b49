/*
 * Holds one optional LocalDate, kept inside a DateRange window, and supplies the date-only hooks
 * for the shared picker base. Every write goes through setDate, which clamps into the window,
 * ignores no-op writes, updates the open calendar, reports DATE_PICKED and validates. User picks
 * do not write directly: userPick hands the value to a PICK_DATE request with setDate as the
 * callback that applies it. The popup is one CalendarViewImpl, created on first opening, kept
 * afterwards, and reconfigured from the current fields on every opening.
 */
package org.renvebex.strata.core.control.field;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.field.CalendarView;
import org.renvebex.strata.api.control.field.DatePicker;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.text.DateFormats;

public final class DatePickerImpl extends PickerBase<DatePicker, LocalDate> implements DatePicker {

    /**
     * The one extra key this picker adds, returned by extraRequiredKeys.
     */
    private static final Set<String> EXTRA = Set.of("calendar.day.selected");

    private LocalDate date;
    /**
     * ALL has no ends, so first() and last() read as FIRST and LAST and every storable date is
     * inside.
     */
    private DateRange range = DateRange.ALL;
    /**
     * Only isAllowed and the calendar use the filter; setDate clamps by range alone, so a
     * filtered-out date can still be set in code.
     */
    private Predicate<? super LocalDate> filter = day -> true;
    /**
     * Null means no preference; it is passed to the calendar as is.
     */
    private DayOfWeek firstDay;
    /**
     * Null until popupContent first runs, so any use outside popupContent checks for null first.
     */
    private CalendarViewImpl calendar;

    public DatePickerImpl(final ComponentFactoryImpl ui) {
        super(ui, Text.translatable("strata.date.placeholder"));
    }

    public Optional<LocalDate> date() {
        return Optional.ofNullable(this.date);
    }

    @Override
    public DatePicker setDate(final LocalDate date) {
        // Null stays null; otherwise a date past either end becomes that end, e.g. day 25 with a
        // window of days 10 to 20 becomes day 20.
        final LocalDate next = this.range.clamp(date);
        final LocalDate previous = this.date;
        // This check means repeated writes, and setDateRange calls that leave the date in place,
        // fire no events and skip validation.
        if (Objects.equals(next, previous)) {
            return this;
        }
        this.date = next;
        this.valueChanged();
        // When the popup is closed the calendar is left alone; popupContent pushes the date into
        // it on the next opening.
        if (this.calendar != null && this.isOpen()) {
            this.calendar.setDate(next);
        }
        this.report(DATE_PICKED, next, previous);
        this.validate();
        return this;
    }

    @Override
    public DatePicker clearDate() {
        return this.setDate(null);
    }

    public Optional<LocalDate> minDate() {
        return Optional.ofNullable(this.range.min());
    }

    public Optional<LocalDate> maxDate() {
        return Optional.ofNullable(this.range.max());
    }

    @Override
    public DatePicker setDateRange(final LocalDate min, final LocalDate max) {
        // DateRange.of throws IllegalArgumentException before the field is assigned, so a reversed
        // pair leaves the old range in place.
        this.range = DateRange.of(min, max);
        return this.setDate(this.date); // clamps any held date into the new window
    }

    @Override
    public DatePicker setDateFilter(final Predicate<? super LocalDate> allowed) {
        this.filter = Objects.requireNonNull(allowed, "allowed");
        return this;
    }

    public Optional<DayOfWeek> firstDayOfWeek() {
        return Optional.ofNullable(this.firstDay);
    }

    @Override
    public DatePicker setFirstDayOfWeek(final DayOfWeek day) {
        this.firstDay = day;
        return this;
    }

    private boolean isAllowed(final LocalDate day) {
        return this.range.contains(day) && this.filter.test(day);
    }

    // --- Hooks ------------------------------------------------------------------------------------------------------

    @Override
    LocalDate value() {
        return this.date;
    }

    @Override
    LocalDate draftValue() {
        // Null when the field yields no date, when the date falls outside the range, or when the
        // filter rejects it.
        final LocalDate draft = this.field.date(today());
        return draft != null && this.isAllowed(draft) ? draft : null;
    }

    @Override
    void userPick(final LocalDate value) {
        if (Objects.equals(value, this.date)) {
            return;
        }
        // The held date changes only if the request runs setDate with the value.
        this.request(PICK_DATE, value, this::setDate);
    }

    @Override
    void layoutField(final DateFormats formats) {
        this.field.layout(formats, true, false, false, false);
    }

    @Override
    void loadField() {
        this.field.load(this.date, null);
    }

    @Override
    void fillForPopup() {
        // Today is clamped so the popup never starts outside the range.
        this.field.fill(this.range.clamp(today()), null);
    }

    @Override
    Component<?> popupContent() {
        // Built once, so the route to pickFromCalendar is registered only one time.
        if (this.calendar == null) {
            this.calendar = new CalendarViewImpl(this.ui);
            this.calendar.route(this::pickFromCalendar);
        }

        final CalendarViewImpl view = this.calendar;

        // Reapplied on every opening so range, filter or date changes made while closed show up.
        view.setDateRange(this.range.min(), this.range.max());
        view.setDateFilter(this.filter);
        view.setFirstDayOfWeek(this.firstDay);
        view.setDate(this.date);
        view.setZoom(CalendarView.Zoom.MONTH);
        // Open the grid on the bound date, else today.
        view.setShownMonth(YearMonth.from(this.date != null ? this.date : today()));

        return view;
    }

    @Override
    void popupOpened() {
        // Needs popupContent to have run first, since that is where the calendar is created.
        this.calendar.requestFocus();
    }

    private void pickFromCalendar(final LocalDate day) {
        // The popup closes before the pick is requested, then focus returns to the picker if it
        // had lost it.
        this.close();
        this.userPick(day);
        if (!this.isFocused()) {
            this.requestFocus();
        }
    }

    @Override
    String iconKey() {
        return "picker.icon.date";
    }

    @Override
    Set<String> extraRequiredKeys() {
        return EXTRA;
    }

    // --- Memento ----------------------------------------------------------------------------------------------------

    @Override
    protected Object snapshotState() {
        // The snapshot keeps the held date (possibly null) and whether the popup is open.
        return new DatePicker.State(this.date, this.isOpen());
    }
}
