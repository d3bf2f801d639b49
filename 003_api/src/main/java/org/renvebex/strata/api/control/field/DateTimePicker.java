package org.renvebex.strata.api.control.field;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.popup.Openable;
import org.renvebex.strata.api.control.attribute.value.HasDate;
import org.renvebex.strata.api.control.attribute.value.HasTime;
import org.renvebex.strata.api.control.attribute.value.Validatable;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;

/**
 * The segmented date/time field, with a popup opened by a button.
 */
public interface DateTimePicker extends Component<DateTimePicker>, Focusable<DateTimePicker>, HasCursor<DateTimePicker>,
    HasTooltip<DateTimePicker>, HasContextMenu<DateTimePicker>, HasDate<DateTimePicker>, HasTime<DateTimePicker>,
    Openable<DateTimePicker>, Validatable<DateTimePicker> {

  /**
   * Same keys as DatePicker, including the date icon, so both pickers share one look.
   */
  String STYLE_SEGMENT_FOCUSED = "picker.segment.focused";
  String STYLE_BUTTON = "picker.button";
  String STYLE_BUTTON_HOVERED = "picker.button.hovered";
  String STYLE_BUTTON_DISABLED = "picker.button.disabled";
  String STYLE_ICON = "picker.icon.date";
  String STYLE_POPUP = "picker.popup";
  String STYLE_PADDING = "picker.padding";

  float BUTTON_WIDTH = 12;

  /**
   * Requested before a date-time is picked.
   */
  EventType<ValueRequestEvent<DateTimePicker, LocalDateTime>> PICK = EventType.valueRequest("date_time_picker.pick");
  /**
   * Fired when a date-time is picked.
   */
  EventType<ValueEvent<DateTimePicker, LocalDateTime>> PICKED = EventType.valueReport("date_time_picker.picked");

  /**
   * The getter unwraps the Optional to null because the property holds a plain value; setting null
   * through it clears the selection.
   */
  PropertyKey<DateTimePicker, LocalDateTime> DATE_TIME =
      PropertyKey.of("date_time_picker.date_time", picker -> picker.dateTime().orElse(null), DateTimePicker::setDateTime,
          DateTimePicker.PICKED);

  /**
   * The selected date-time, or empty when none is selected.
   */
  Optional<LocalDateTime> dateTime();

  /**
   * Sets the selected date-time.
   */
  DateTimePicker setDateTime(LocalDateTime dateTime);

  /**
   * The minimum date-time, if any.
   */
  Optional<LocalDateTime> minDateTime();

  /**
   * The maximum date-time, if any.
   */
  Optional<LocalDateTime> maxDateTime();

  /**
   * Sets the minimum and maximum date-time.
   */
  DateTimePicker setRange(LocalDateTime min, LocalDateTime max);

  /**
   * The time used when a date is picked without a time.
   */
  LocalTime defaultTime();

  /**
   * Applied when only the date is chosen, for example picking a day in the calendar popup.
   */
  DateTimePicker setDefaultTime(LocalTime time);

  /**
   * Text shown while no date-time is set.
   */
  Text placeholder();

  DateTimePicker setPlaceholder(Text placeholder);

  default DateTimePicker setPlaceholder(String placeholder) {
    return this.setPlaceholder(Text.of(placeholder));
  }

  /**
   * Whether the date-time may be emptied by the user.
   */
  boolean isClearable();

  DateTimePicker setClearable(boolean clearable);

  /**
   * Overridden only to narrow the return type for chaining.
   */
  @Override
  DateTimePicker open();

  @Override
  DateTimePicker close();

  /**
   * @param dateTime the selected date-time, or null when none is selected
   * @param open whether the popup is shown
   */
  record State(LocalDateTime dateTime, boolean open) {}
}
