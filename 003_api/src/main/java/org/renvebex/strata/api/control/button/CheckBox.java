/*
 * Declares the contract of a checkbox whose value is a three-valued CheckState rather than a
 * boolean. Changes are described by the CHANGE value-request and CHANGED value-report event types,
 * both typed with CheckState. The STATE property key ties state() and setState() to CHANGED.
 * allowsMixed/setAllowsMixed carry the flag for the MIXED value, and boxSize/setBoxSize carry a
 * float size. The nested State record pairs a CheckState with the text.
 */
package org.renvebex.strata.api.control.button;

import java.util.Objects;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.command.HasCommand;
import org.renvebex.strata.api.control.attribute.text.HasText;
import org.renvebex.strata.api.control.attribute.value.Toggle;
import org.renvebex.strata.api.control.attribute.value.Validatable;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;

/**
 * Tri-state checkbox control supporting checked, unchecked and mixed states.
 *
 * <p>Extends toggle semantics and uses the CHANGE/CHANGED event pair. Whether the mixed
 * state is allowed is controlled by {@link #setAllowsMixed(boolean)}.</p>
 */
public interface CheckBox extends Component<CheckBox>,
        Focusable<CheckBox>,
        HasCursor<CheckBox>,
        HasTooltip<CheckBox>,
        HasContextMenu<CheckBox>,
        HasText<CheckBox>,
        Toggle<CheckBox>,
        Validatable<CheckBox>,
        HasCommand<Command.Toggle, CheckBox> {

  /**
   * Style keys use the "checkbox." prefix. Checked, hovered and disabled combinations, and the
   * plain and mixed marks, each have a separate key.
   */
  String STYLE_NORMAL = "checkbox.normal";
  String STYLE_HOVERED = "checkbox.hovered";
  String STYLE_CHECKED = "checkbox.checked";
  String STYLE_CHECKED_HOVERED = "checkbox.checked.hovered";
  String STYLE_DISABLED = "checkbox.disabled";
  String STYLE_INVALID = "checkbox.invalid";
  String STYLE_CHECKED_DISABLED = "checkbox.checked.disabled";
  String STYLE_MARK = "checkbox.mark";
  String STYLE_MARK_DISABLED = "checkbox.mark.disabled";
  String STYLE_MARK_MIXED = "checkbox.mark.mixed";
  String STYLE_MARK_MIXED_DISABLED = "checkbox.mark.mixed.disabled";
  String STYLE_FOCUS = "checkbox.focus";
  String STYLE_TEXT = "checkbox.text";
  String STYLE_TEXT_DISABLED = "checkbox.text.disabled";

  /**
   * This is built with EventType.valueRequest, while CHANGED below uses EventType.valueReport;
   * both carry a CheckState value.
   */
  EventType<ValueRequestEvent<CheckBox, CheckState>> CHANGE = EventType.valueRequest("checkbox.change");

  EventType<ValueEvent<CheckBox, CheckState>> CHANGED = EventType.valueReport("checkbox.changed");

  /**
   * This binds the id "checkbox.state" to the getter, the setter and CHANGED. CHANGED must stay
   * declared above STATE, because interface fields initialize in textual order and a simple-name
   * forward reference here is rejected.
   */
  PropertyKey<CheckBox, CheckState> STATE = PropertyKey.of("checkbox.state", CheckBox::state, CheckBox::setState, CHANGED);

  /* Getter / Setter */

  CheckState state();

  CheckBox setState(final CheckState state);

  boolean allowsMixed();

  CheckBox setAllowsMixed(final boolean allowsMixed);

  @Override
  Text text();

  @Override
  CheckBox setText(final Text text);

  float boxSize();

  CheckBox setBoxSize(final float boxSize);

  record State(CheckState state, Text text) {

    /**
     * Both components are null-checked, and the message names the offending field.
     */
    public State {
      Objects.requireNonNull(state, "state");
      Objects.requireNonNull(text, "text");
    }

    /**
     * Only CHECKED gives true, so a MIXED checkbox counts as not selected, the same as UNCHECKED.
     */
    public boolean selected() {
      return this.state.isChecked();
    }
  }
}
