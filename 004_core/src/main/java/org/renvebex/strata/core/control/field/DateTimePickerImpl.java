/*
 * Holds one optional LocalDateTime, bounded by optional min and max instants, and drives both a
 * date field and a time field plus a popup of calendar and time columns. Every write, from
 * date-only, time-only, range or settings changes, funnels through setDateTime, which fits the
 * value to whole units of the current time granularity inside the bounds, then reports PICKED and
 * a separate DATE_PICKED or TIME_PICKED only for the half that changed. User picks run as a chain
 * of requests: PICK, then PICK_DATE if the date half differs, then PICK_TIME if the time half
 * differs, with finish applying the result. The popup row is built on first opening and refreshed
 * from the held value and settings each time.
 */
package org.renvebex.strata.core.control.field;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.value.HasTime;
import org.renvebex.strata.api.control.field.CalendarView;
import org.renvebex.strata.api.control.field.DateTimePicker;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.layout.StackPanel;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.text.DateFormats;

public final class DateTimePickerImpl extends PickerBase<DateTimePicker, LocalDateTime> implements DateTimePicker {

    /**
     * The three extra keys this picker adds, returned by extraRequiredKeys.
     */
    private static final Set<String> EXTRA = Set.of("calendar.day.selected", "list.row.selected", "scroll.thumb");

    private LocalDateTime value;
    /**
     * Both bounds are stored already pulled into the FIRST to LAST span; null leaves that side
     * open.
     */
    private LocalDateTime min;
    private LocalDateTime max;
    private Predicate<? super LocalDate> filter = day -> true;
    private DayOfWeek firstDay;
    /**
     * Source of the clock format, seconds flag, minute step and the truncation unit used by fit.
     */
    private final TimeSettings settings = new TimeSettings();
    /**
     * Fills the time half when a date arrives with no held value; requireNonNull keeps it from
     * being null.
     */
    private LocalTime defaultTime = LocalTime.MIDNIGHT;
    private CalendarViewImpl calendar;
    private TimeColumns columns;
    /**
     * Non-null marks the popup as built; calendar and columns are created in the same step.
     */
    private StackPanel popupRow;
    /**
     * Updated in onApplyTheme and read when the time columns are built.
     */
    private TextStyle rowStyle = TextStyle.DEFAULT;

    public DateTimePickerImpl(final ComponentFactoryImpl ui) {
        super(ui, Text.translatable("strata.datetime.placeholder"));
    }

    public Optional<LocalDateTime> dateTime() {
        return Optional.ofNullable(this.value);
    }

    public DateTimePicker setDateTime(final LocalDateTime value) {
        // Null stays null; otherwise the value is truncated to the unit and clamped to the
        // whole-unit bounds.
        final LocalDateTime next = this.fit(value);
        final LocalDateTime previous = this.value;
        if (Objects.equals(next, previous)) {
            return this;
        }
        this.value = next;
        this.valueChanged();
        // The popup is updated before the events are reported.
        this.syncPopup();
        // The part events are derived here, the one place every write passes through.
        this.report(PICKED, next, previous);
        final LocalDate nextDate = next == null ? null : next.toLocalDate();
        final LocalDate previousDate = previous == null ? null : previous.toLocalDate();
        // E.g. moving from 10:00 to 11:00 on the same day reports PICKED and TIME_PICKED but not
        // DATE_PICKED; going from null to a value reports all three.
        if (!Objects.equals(nextDate, previousDate)) {
            this.report(DATE_PICKED, nextDate, previousDate);
        }
        final LocalTime nextTime = next == null ? null : next.toLocalTime();
        final LocalTime previousTime = previous == null ? null : previous.toLocalTime();
        if (!Objects.equals(nextTime, previousTime)) {
            this.report(TIME_PICKED, nextTime, previousTime);
        }
        this.validate();
        return this;
    }

    public Optional<LocalDateTime> minDateTime() {
        return Optional.ofNullable(this.min);
    }

    public Optional<LocalDateTime> maxDateTime() {
        return Optional.ofNullable(this.max);
    }

    public DateTimePicker setRange(final LocalDateTime min, final LocalDateTime max) {
        // Order is checked on the raw arguments, before limit pulls them into the span.
        if (min != null && max != null && min.isAfter(max)) {
            throw new IllegalArgumentException("The range must not end before it starts: " + min + " to " + max);
        }
        this.min = min == null ? null : limit(min);
        this.max = max == null ? null : limit(max);
        return this.setDateTime(this.value); // clamps the held value to the window
    }

    private static LocalDateTime limit(final LocalDateTime end) {
        // LocalTime.MAX puts the last bound at the final nanosecond of LAST.
        final LocalDateTime first = DateRange.FIRST.atStartOfDay();
        final LocalDateTime last = DateRange.LAST.atTime(LocalTime.MAX);
        if (end.isBefore(first)) {
            return first;
        }
        return end.isAfter(last) ? last : end;
    }

    public LocalTime defaultTime() {
        return this.defaultTime;
    }

    public DateTimePicker setDefaultTime(final LocalTime time) {
        this.defaultTime = Objects.requireNonNull(time, "time");
        return this;
    }

    private ChronoUnit unit() {
        return this.settings.unit();
    }

    // The date half of the bounds, for the popup calendar.

    private DateRange dates() {
        // setRange has already ensured min is not after max, so the date halves are ordered and
        // the plain constructor is enough.
        return new DateRange(this.min == null ? null : this.min.toLocalDate(), this.max == null ? null : this.max.toLocalDate());
    }

    private LocalDateTime start() {
        return this.min == null ? DateRange.FIRST.atStartOfDay() : this.min;
    }

    // The bounds conformed to whole instants, so fit() can truncate without stepping off the range. The
    // start steps forward to the first instant on or after it; the end steps back to the last instant on or
    // before it.

    private LocalDateTime firstWhole() {
        final LocalDateTime start = this.start();
        final LocalDateTime cut = start.truncatedTo(this.unit());
        // E.g. with a minute unit, a min of 10:00:30 truncates to 10:00, which differs, so the
        // first whole instant is 10:01.
        return cut.equals(start) ? cut : cut.plus(1L, this.unit());
    }

    private LocalDateTime lastWhole() {
        // E.g. an open end of LAST at LocalTime.MAX truncates to 23:59 with a minute unit.
        return (this.max == null ? DateRange.LAST.atTime(LocalTime.MAX) : this.max).truncatedTo(this.unit());
    }

    private LocalDateTime fit(final LocalDateTime value) {
        if (value == null) {
            return null;
        }
        final LocalDateTime first = this.firstWhole();
        final LocalDateTime last = this.lastWhole();
        // Happens when the window is narrower than one unit, e.g. 10:00:10 to 10:00:50 with
        // minutes gives first 10:01 and last 10:00; the raw start is returned then, untruncated.
        if (first.isAfter(last)) {
            return this.start(); // the range holds no whole instant
        }
        // E.g. 10:07:45 with a minute unit becomes 10:07, then is clamped.
        final LocalDateTime cut = value.truncatedTo(this.unit());
        if (cut.isBefore(first)) {
            return first;
        }
        return cut.isAfter(last) ? last : cut;
    }

    private LocalDate clampDate(final LocalDate day) {
        return this.dates().clamp(day);
    }

    private boolean isAllowed(final LocalDateTime value) {
        // The draft is compared untruncated against the whole-unit bounds, and only its date goes
        // to the filter.
        return !value.isBefore(this.firstWhole()) && !value.isAfter(this.lastWhole())
            && this.filter.test(value.toLocalDate());
    }

    // The date half, for the calendar.

    public Optional<LocalDate> date() {
        return this.value == null ? Optional.empty() : Optional.of(this.value.toLocalDate());
    }

    @Override
    public DateTimePicker setDate(final LocalDate date) {
        if (date == null) {
            return this.setDateTime(null);
        }
        // The held time is kept, or defaultTime when nothing is held; fit may still truncate or
        // clamp it.
        return this.setDateTime(date.atTime(this.value != null ? this.value.toLocalTime() : this.defaultTime));
    }

    @Override
    public DateTimePicker clearDate() {
        return this.setDateTime(null);
    }

    public Optional<LocalDate> minDate() {
        return this.min == null ? Optional.empty() : Optional.of(this.min.toLocalDate());
    }

    public Optional<LocalDate> maxDate() {
        return this.max == null ? Optional.empty() : Optional.of(this.max.toLocalDate());
    }

    @Override
    public DateTimePicker setDateRange(final LocalDate min, final LocalDate max) {
        if (min != null && max != null && min.isAfter(max)) {
            throw new IllegalArgumentException("The range must not end before it starts: " + min + " to " + max);
        }
        // A date-only range becomes whole days: min from its start of day, max up to
        // LocalTime.MAX.
        return this.setRange(min == null ? null : min.atStartOfDay(), max == null ? null : max.atTime(LocalTime.MAX));
    }

    @Override
    public DateTimePicker setDateFilter(final Predicate<? super LocalDate> allowed) {
        this.filter = Objects.requireNonNull(allowed, "allowed");
        return this;
    }

    public Optional<DayOfWeek> firstDayOfWeek() {
        return Optional.ofNullable(this.firstDay);
    }

    @Override
    public DateTimePicker setFirstDayOfWeek(final DayOfWeek day) {
        this.firstDay = day;
        return this;
    }

    // The time half.

    public Optional<LocalTime> time() {
        return this.value == null ? Optional.empty() : Optional.of(this.value.toLocalTime());
    }

    @Override
    public DateTimePicker setTime(final LocalTime time) {
        if (time == null) {
            return this.setDateTime(null);
        }
        // The held date is kept; with nothing held, today is used, clamped to the date half of the
        // bounds.
        return this.setDateTime((this.value != null ? this.value.toLocalDate() : this.clampDate(today())).atTime(time));
    }

    @Override
    public DateTimePicker clearTime() {
        return this.setDateTime(null);
    }

    public Optional<HasTime.ClockFormat> clockFormat() {
        return this.settings.clockFormat();
    }

    @Override
    public DateTimePicker setClockFormat(final HasTime.ClockFormat format) {
        this.settings.setClockFormat(format);
        this.relayoutField();
        return this;
    }

    public boolean isSecondsShown() {
        return this.settings.seconds();
    }

    @Override
    public DateTimePicker setSecondsShown(final boolean shown) {
        // Only when setSeconds reports a change do the field and value follow, since the unit may
        // now differ.
        if (this.settings.setSeconds(shown)) {
            this.relayoutField();
            this.setDateTime(this.value); // refit to the new unit
        }
        return this;
    }

    public int minuteStep() {
        return this.settings.minuteStep();
    }

    @Override
    public DateTimePicker setMinuteStep(final int minutes) {
        this.settings.setMinuteStep(minutes);
        // The step goes to the settings and is also pushed into the time field.
        this.field.setMinuteStep(minutes);
        return this;
    }

    private boolean twelveHour(final DateFormats formats) {
        return this.settings.twelveHour(formats);
    }

    // --- Hooks ------------------------------------------------------------------------------------------------------

    @Override
    LocalDateTime value() {
        return this.value;
    }

    @Override
    LocalDateTime draftValue() {
        // A draft needs both halves; either missing, or a combination outside bounds or filter,
        // gives null.
        final LocalDate day = this.field.date(today());
        final LocalTime time = this.field.time();
        if (day != null && time != null) {
            final LocalDateTime draft = day.atTime(time);
            return this.isAllowed(draft) ? draft : null;
        }
        return null;
    }

    @Override
    void userPick(final LocalDateTime candidate) {
        if (Objects.equals(candidate, this.value)) {
            return;
        }
        this.request(PICK, candidate, requested -> {
            // The requested value is fitted first, so the part comparisons below see what would
            // actually be stored.
            final LocalDateTime fitted = this.fit(requested);
            final LocalDate oldDate = this.value == null ? null : this.value.toLocalDate();
            final LocalTime oldTime = this.value == null ? null : this.value.toLocalTime();
            final LocalDate newDate = fitted == null ? null : fitted.toLocalDate();
            final LocalTime newTime = fitted == null ? null : fitted.toLocalTime();

            // Date first, then time, each through its own request; finish() applies the combined value once
            // both are confirmed.
            final Consumer<LocalDate> afterDate = day -> {
                // The day here is whatever PICK_DATE confirmed, or newDate when the date half did
                // not change.
                if (!Objects.equals(newTime, oldTime)) {
                    this.request(PICK_TIME, newTime, time -> this.finish(day, time));
                } else {
                    this.finish(day, newTime);
                }
            };

            // E.g. same day with the time moving from 10:00 to 10:30 skips PICK_DATE, requests
            // PICK_TIME, then calls finish with the held day and 10:30.
            if (!Objects.equals(newDate, oldDate)) {
                this.request(PICK_DATE, newDate, afterDate);
            } else {
                afterDate.accept(newDate);
            }
        });
    }

    // Stamps the confirmed date and time onto the held instant. A missing date falls back to clampDate(today()),
    // a missing time to defaultTime.

    private void finish(final LocalDate day, final LocalTime time) {
        // Only both halves null clears the value; one null half is filled in as the comment above
        // says.
        if (day == null && time == null) {
            this.setDateTime(null);
            return;
        }
        final LocalDate date = day != null ? day : this.clampDate(today());
        this.setDateTime(date.atTime(time != null ? time : this.defaultTime));
    }

    @Override
    void layoutField(final DateFormats formats) {
        // The twelve-hour and seconds flags come from the settings, so changing them needs
        // relayoutField.
        this.field.layout(formats, true, true, this.twelveHour(formats), this.settings.seconds());
    }

    @Override
    void loadField() {
        this.field.load(this.value == null ? null : this.value.toLocalDate(), this.value == null ? null : this.value.toLocalTime());
    }

    @Override
    void fillForPopup() {
        this.field.fill(this.clampDate(today()), this.defaultTime);
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        super.onApplyTheme(theme);
        // Falls back to TextStyle.DEFAULT when the theme lacks the key; the new style reaches the
        // columns on the next popupContent.
        this.rowStyle = theme.textStyleOr("textbox.text", TextStyle.DEFAULT);
    }

    @Override
    Component<?> popupContent() {
        if (this.popupRow == null) {
            this.calendar = new CalendarViewImpl(this.ui);
            // The calendar stays out of focus and tab order; its picks go to pickDate and the
            // columns report to pickPart.
            this.calendar.setFocusable(false);
            this.calendar.setTabbable(false);
            this.calendar.route(this::pickDate);
            this.calendar.setAnchor(Anchor.TOP_LEFT);
            this.columns = new TimeColumns(this.ui, this::pickPart);
            this.columns.panel().setAnchor(Anchor.TOP_LEFT);
            this.popupRow = this.ui.stackPanel(Orientation.HORIZONTAL).setSpacing(4.0F).add(this.calendar)
                .add(this.columns.panel());
        }

        // Before the field has formats, DateFormats.current() is used for the columns.
        final DateFormats formats = this.field.formats() != null ? this.field.formats() : DateFormats.current();

        final CalendarViewImpl view = this.calendar;
        view.setDateRange(this.dates().min(), this.dates().max());
        view.setDateFilter(this.filter);
        view.setFirstDayOfWeek(this.firstDay);
        view.setDate(this.value == null ? null : this.value.toLocalDate());
        view.setZoom(CalendarView.Zoom.MONTH);
        // The grid opens on the held date's month, else today's.
        view.setShownMonth(YearMonth.from(this.value != null ? this.value.toLocalDate() : today()));

        // Columns are rebuilt on each opening so settings and theme changes made while closed show
        // up.
        this.columns.build(this.twelveHour(formats), this.settings.seconds(), this.settings.minuteStep(), formats, this.rowStyle,
            this.environment().text().lineHeight(this.rowStyle));
        this.columns.show(this.value == null ? null : this.value.toLocalTime(), this.twelveHour(formats));

        return this.popupRow;
    }

    @Override
    void syncPopup() {
        // Mirrors the held value into the open popup.
        if (this.popupRow == null || !this.isOpen() || this.field.formats() == null) {
            return;
        }
        this.calendar.setDate(this.value == null ? null : this.value.toLocalDate());
        this.columns.show(this.value == null ? null : this.value.toLocalTime(), this.twelveHour(this.field.formats()));
    }

    private void pickDate(final LocalDate day) {
        // The held time, or defaultTime, is attached so a calendar pick changes only the date half
        // unless fitting adjusts it.
        this.userPick(day.atTime(this.value != null ? this.value.toLocalTime() : this.defaultTime));
        // Reloads both fields from the held value after the pick.
        this.loadField(); // reflect the held value in the fields
        if (!this.isFocused()) {
            this.requestFocus();
        }
    }

    @Override
    LocalDateTime pickedValue() {
        final LocalDate day = this.field.date(today());
        final LocalTime time = this.field.time();
        // Unlike draftValue, no bounds or filter check is applied here.
        return day != null && time != null ? day.atTime(time) : null;
    }

    @Override
    String iconKey() {
        return "picker.icon.date";
    }

    @Override
    Set<String> extraRequiredKeys() {
        return EXTRA;
    }

    @Override
    protected Object snapshotState() {
        return new DateTimePicker.State(this.value, this.isOpen());
    }
}
