/*
 * Declares a two-state switch with a text label, a selected flag from Toggle, and a Command.Toggle
 * binding through HasCommand. Unlike ToggleButton, it declares no icon, padding or alignment
 * methods. Track and knob padding and the animation appear only as style keys.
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
import org.renvebex.strata.api.text.Text;

/**
 * Toggle switch with two visual states, drawn as a track and a knob.
 *
 * <p>Implements the {@link Toggle} contract and shows a text label.</p>
 */
public interface ToggleSwitch extends Component<ToggleSwitch>,
        Focusable<ToggleSwitch>,
        HasCursor<ToggleSwitch>,
        HasTooltip<ToggleSwitch>,
        HasContextMenu<ToggleSwitch>,
        HasText<ToggleSwitch>,
        Toggle<ToggleSwitch>,
        HasCommand<Command.Toggle, ToggleSwitch> {

  /**
   * Style keys use the "toggle." prefix. The track and the knob each have their own set of state
   * keys.
   */
  String STYLE_TRACK = "toggle.track";
  String STYLE_TRACK_ON = "toggle.track.on";
  String STYLE_TRACK_DISABLED = "toggle.track.disabled";
  String STYLE_KNOB = "toggle.knob";
  String STYLE_KNOB_HOVERED = "toggle.knob.hovered";
  String STYLE_KNOB_DISABLED = "toggle.knob.disabled";
  String STYLE_FOCUS = "toggle.focus";
  String STYLE_TEXT = "toggle.text";
  String STYLE_TEXT_DISABLED = "toggle.text.disabled";
  /**
   * Padding for the track and the knob is given by style keys rather than by setters on this
   * interface.
   */
  String STYLE_TRACK_PADDING = "toggle.track.padding";
  String STYLE_KNOB_PADDING = "toggle.knob.padding";
  String STYLE_ANIMATION = "toggle.animation";

  /* Text */

  @Override
  Text text();

  @Override
  ToggleSwitch setText(final Text text);

  /**
   * The compact constructor throws NullPointerException with message "text" for a null text.
   */
  record State(boolean selected, Text text) {

    public State {
      Objects.requireNonNull(text, "text");
    }
  }
}
