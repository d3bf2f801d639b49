/*
 * Declares one radio button belonging to a RadioGroup, with text, style keys and a selected flag
 * taken from Toggle. group() returns the owner as RadioGroup<?>, so the button's own type does not
 * carry the group's value type. The State record captures the selected flag and the text.
 */
package org.renvebex.strata.api.control.button;

import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.text.HasText;
import org.renvebex.strata.api.control.attribute.value.Toggle;
import org.renvebex.strata.api.text.Text;

/**
 * Single radio button belonging to a {@link RadioGroup}.
 *
 * <p>Only one radio button inside the same group may be selected at a time. Each button
 * exposes its own text and selection state.</p>
 */
public interface RadioButton extends Component<RadioButton>,
        Focusable<RadioButton>,
        HasCursor<RadioButton>,
        HasTooltip<RadioButton>,
        HasContextMenu<RadioButton>,
        HasText<RadioButton>,
        Toggle<RadioButton> {

  /**
   * Style keys use the "radio." prefix. Selected, hovered and disabled combinations each have
   * their own key.
   */
  String STYLE_NORMAL = "radio.normal";
  String STYLE_HOVERED = "radio.hovered";
  String STYLE_SELECTED = "radio.selected";
  String STYLE_SELECTED_HOVERED = "radio.selected.hovered";
  String STYLE_DISABLED = "radio.disabled";
  String STYLE_SELECTED_DISABLED = "radio.selected.disabled";
  String STYLE_MARK = "radio.mark";
  String STYLE_MARK_DISABLED = "radio.mark.disabled";
  String STYLE_FOCUS = "radio.focus";
  String STYLE_TEXT = "radio.text";
  String STYLE_TEXT_DISABLED = "radio.text.disabled";

  /* Text */

  @Override
  Text text();

  @Override
  RadioButton setText(final Text text);

  /* Behaviors */

  RadioGroup<?> group();

  @Override
  boolean isSelected();

  /**
   * This overrides the Toggle setter so that it returns a RadioButton.
   */
  @Override
  RadioButton setSelected(final boolean selected);

  /**
   * The compact constructor rejects a null text, and selected needs no check as a primitive.
   */
  record State(boolean selected, Text text) {

    public State {
      Objects.requireNonNull(text, "text");
    }
  }
}
