/*
 * Declares the contract of a date entry control that holds a date through HasDate, opens and
 * closes through Openable and reports validity through Validatable, with style keys for focused
 * segments, the button, its icon and the popup.
 */
package org.renvebex.strata.api.control.field;

import java.time.LocalDate;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.popup.Openable;
import org.renvebex.strata.api.control.attribute.value.HasDate;
import org.renvebex.strata.api.control.attribute.value.Validatable;
import org.renvebex.strata.api.text.Text;

/**
 * The segmented date field, with a calendar popup opened by an icon button.
 */
public interface DatePicker extends Component<DatePicker>, Focusable<DatePicker>, HasCursor<DatePicker>, HasTooltip<DatePicker>,
    HasContextMenu<DatePicker>, HasDate<DatePicker>, Openable<DatePicker>, Validatable<DatePicker> {

  String STYLE_SEGMENT_FOCUSED = "picker.segment.focused";
  String STYLE_BUTTON = "picker.button";
  String STYLE_BUTTON_HOVERED = "picker.button.hovered";
  String STYLE_BUTTON_DISABLED = "picker.button.disabled";
  String STYLE_ICON = "picker.icon.date";
  String STYLE_POPUP = "picker.popup";
  String STYLE_PADDING = "picker.padding";

  float BUTTON_WIDTH = 12;

  Text placeholder();

  DatePicker setPlaceholder(Text placeholder);

  /**
   * Wraps the string with Text.of and delegates, so implementations only supply the Text overload.
   */
  default DatePicker setPlaceholder(String placeholder) {
    return this.setPlaceholder(Text.of(placeholder));
  }

  boolean isClearable();

  DatePicker setClearable(boolean clearable);

  /**
   * Redeclared so open and close return DatePicker rather than the generic type, which lets calls
   * chain.
   */
  @Override
  DatePicker open();

  @Override
  DatePicker close();

  /**
   * Snapshot pairing the held date with whether the popup is open.
   */
  record State(LocalDate date, boolean open) {}
}
