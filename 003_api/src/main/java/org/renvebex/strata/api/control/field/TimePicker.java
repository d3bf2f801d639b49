/*
 * Declares the contract for a time picker: style keys, a button width and visible row count, a
 * placeholder shown while no time is set, a clearable flag, and open and close overrides that
 * return the picker for chaining. State is a snapshot that pairs the time, which is null when
 * unset, with whether the popup is open.
 */
package org.renvebex.strata.api.control.field;

import java.time.LocalTime;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.popup.Openable;
import org.renvebex.strata.api.control.attribute.value.HasTime;
import org.renvebex.strata.api.control.attribute.value.Validatable;
import org.renvebex.strata.api.text.Text;

public interface TimePicker extends Component<TimePicker>, Focusable<TimePicker>, HasCursor<TimePicker>,
        HasTooltip<TimePicker>, HasContextMenu<TimePicker>, HasTime<TimePicker>, Openable<TimePicker>, Validatable<TimePicker> {

    String STYLE_SEGMENT_FOCUSED = "picker.segment.focused";
    String STYLE_BUTTON = "picker.button";
    String STYLE_BUTTON_HOVERED = "picker.button.hovered";
    String STYLE_BUTTON_DISABLED = "picker.button.disabled";
    String STYLE_ICON = "picker.icon.time";
    String STYLE_POPUP = "picker.popup";
    String STYLE_PADDING = "picker.padding";

    float BUTTON_WIDTH = 12f;
    int VISIBLE_ROWS = 7;

    /** The text shown while the time is unset. */
    Text placeholder();

    TimePicker setPlaceholder(Text placeholder);

    /**
     * Wraps the string with Text.of and passes it to the Text setter.
     */
    default TimePicker setPlaceholder(String placeholder) {
        return setPlaceholder(Text.of(placeholder));
    }

    /**
     * Whether the time can be cleared back to unset.
     */
    boolean isClearable();

    TimePicker setClearable(boolean clearable);

    @Override
    TimePicker open();

    @Override
    TimePicker close();

    /** The time, or {@code null} when unset. */
    record State(LocalTime time, boolean open) {}
}
