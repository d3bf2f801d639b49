/*
 * Keeps a picked time of day, cut to whole minutes or whole seconds by the shared TimeSettings,
 * and backs a text field plus a popup of time columns. Programmatic changes go through setTime,
 * which stores the value, refreshes the open columns, reports TIME_PICKED with new and old values,
 * and validates. User picks are routed through request(PICK_TIME, …) with setTime as the callback.
 * The popup columns are created once and rebuilt each time the popup content is asked for.
 * Twelve-hour layout comes from the explicit clock format or, failing that, from the date formats.
 */
package org.renvebex.strata.core.control.field;

import java.time.LocalTime;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.value.HasTime;
import org.renvebex.strata.api.control.field.TimePicker;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.text.DateFormats;

public final class TimePickerImpl extends PickerBase<TimePicker, LocalTime> implements TimePicker {

    /**
     * Theme keys this picker needs on top of the base set, used by the column popup's selected row
     * and scroll thumb.
     */
    private static final Set<String> EXTRA = Set.of("list.row.selected", "scroll.thumb");

    private final TimeSettings settings = new TimeSettings();
    private LocalTime time;
    private TimeColumns columns;
    /**
     * Style for the column rows, taken from the theme in onApplyTheme and also used to derive the
     * row line height.
     */
    private TextStyle rowStyle = TextStyle.DEFAULT;

    public TimePickerImpl(final ComponentFactoryImpl ui) {
        super(ui, Text.translatable("strata.time.placeholder"));
    }

    public Optional<LocalTime> time() {
        return Optional.ofNullable(this.time);
    }

    @Override
    public TimePicker setTime(final LocalTime time) {
        // A null time stays null and clears the value; otherwise sub-unit parts are dropped. For
        // example, 10:15:42.5 becomes 10:15 with seconds hidden, or 10:15:42 with seconds shown.
        final var next = time == null ? null : time.truncatedTo(this.settings.unit());
        final var previous = this.time;
        // Equal values after truncation are a no-op with no events; e.g. setting 10:15:30 while
        // 10:15 is held and seconds are hidden changes nothing.
        if (!Objects.equals(next, previous)) {
            // Stored before the notifications so value() already returns the new time while they
            // run.
            this.time = next;
            this.valueChanged();
            this.showColumns();
            this.report(TIME_PICKED, next, previous);
            this.validate();
        }
        return this;
    }

    @Override
    public TimePicker clearTime() {
        return this.setTime(null);
    }

    public Optional<HasTime.ClockFormat> clockFormat() {
        return this.settings.clockFormat();
    }

    @Override
    public TimePicker setClockFormat(final HasTime.ClockFormat format) {
        this.settings.setClockFormat(format);
        this.relayoutField();
        return this;
    }

    public boolean isSecondsShown() {
        return this.settings.seconds();
    }

    @Override
    public TimePicker setSecondsShown(final boolean seconds) {
        if (this.settings.setSeconds(seconds)) {
            // When the seconds setting changes, the current time is re-applied so truncation
            // matches. Turning seconds off turns 10:15:42 into 10:15 and fires events. Turning
            // them on leaves an already minute-truncated time equal, so nothing fires.
            this.relayoutField();
            this.setTime(this.time);
        }
        return this;
    }

    public int minuteStep() {
        return this.settings.minuteStep();
    }

    @Override
    public TimePicker setMinuteStep(final int step) {
        // Settings validate first, so an invalid step throws before the field is touched.
        this.settings.setMinuteStep(step);
        this.field.setMinuteStep(step);
        return this;
    }

    private boolean twelveHour(final DateFormats formats) {
        return this.settings.twelveHour(formats);
    }

    @Override
    LocalTime value() {
        return this.time;
    }

    @Override
    LocalTime draftValue() {
        return this.field.time();
    }

    @Override
    void userPick(final LocalTime value) {
        // Only a differing pick is requested; setTime runs through the request, so the time
        // changes only if the request passes it on.
        if (!Objects.equals(value, this.time)) {
            this.request(PICK_TIME, value, this::setTime);
        }
    }

    @Override
    void layoutField(final DateFormats formats) {
        this.field.layout(formats, false, true, this.twelveHour(formats), this.settings.seconds());
    }

    @Override
    void loadField() {
        this.field.load(null, this.time);
    }

    @Override
    void fillForPopup() {
        this.field.fill(null, LocalTime.MIDNIGHT);
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        super.onApplyTheme(theme);
        this.rowStyle = theme.textStyleOr("textbox.text", TextStyle.DEFAULT);
    }

    @Override
    Component<?> popupContent() {
        // Columns are built lazily on first popup and kept for later openings.
        if (this.columns == null) {
            this.columns = new TimeColumns(this.ui, this::pickPart);
        }
        // Falls back to the current default formats when the field has none yet.
        final var formats = this.field.formats() != null ? this.field.formats() : DateFormats.current();
        // Rebuilt on every call so changes to clock format, seconds or minute step since the last
        // opening show up.
        this.columns.build(this.twelveHour(formats), this.settings.seconds(), this.settings.minuteStep(),
            formats, this.rowStyle, this.environment().text().lineHeight(this.rowStyle));
        this.columns.show(this.time, this.twelveHour(formats));
        return this.columns.panel();
    }

    private void showColumns() {
        // Skipped unless the columns exist, the popup is open and the field has formats; a closed
        // popup picks up the time in popupContent instead.
        if (this.columns != null && this.isOpen() && this.field.formats() != null) {
            this.columns.show(this.time, this.twelveHour(this.field.formats()));
        }
    }

    @Override
    void syncPopup() {
        this.showColumns();
    }

    @Override
    String iconKey() {
        return "picker.icon.time";
    }

    @Override
    Set<String> extraRequiredKeys() {
        return EXTRA;
    }

    @Override
    protected Object snapshotState() {
        return new TimePicker.State(this.time, this.isOpen());
    }

}
