/*
 * Declares a button that keeps a selected flag through Toggle and binds a Command.Toggle through
 * HasCommand. It redeclares the text padding, icon placement and caption alignment members found
 * on Button without extending Button. Its float padding overloads again forward to
 * setTextPadding(Insets). The State record captures the selected flag and the text.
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
import org.renvebex.strata.api.control.attribute.text.HasIcon;
import org.renvebex.strata.api.control.attribute.text.HasText;
import org.renvebex.strata.api.control.attribute.value.Toggle;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;

/**
 * Toggle button with selected and unselected states and optional text and icon.
 *
 * <p>Extends toggle semantics from {@link Toggle}.</p>
 */
public interface ToggleButton extends Component<ToggleButton>,
        Focusable<ToggleButton>,
        HasCursor<ToggleButton>,
        HasTooltip<ToggleButton>,
        HasContextMenu<ToggleButton>,
        HasText<ToggleButton>,
        HasIcon<ToggleButton>,
        Toggle<ToggleButton>,
        HasCommand<Command.Toggle, ToggleButton> {

  /**
   * Only the selected variants are declared here. They use the same "button." prefix as Button's
   * keys rather than a prefix of their own.
   */
  String STYLE_SELECTED = "button.selected";
  String STYLE_SELECTED_HOVERED = "button.selected.hovered";
  String STYLE_SELECTED_DISABLED = "button.selected.disabled";

  /* Text */

  @Override
  Text text();

  @Override
  ToggleButton setText(final Text text);

  /**
   * This is the abstract target of the three float overloads below.
   */
  ToggleButton setTextPadding(final Insets padding);

  ToggleButton clearTextPadding();

  /**
   * The single value is wrapped with Insets.of(padding), so 4f becomes Insets.of(4f).
   */
  default ToggleButton setTextPadding(final float padding) {
    return this.setTextPadding(Insets.of(padding));
  }

  /**
   * The values are forwarded as Insets.of(horizontal, vertical), with the horizontal value first.
   */
  default ToggleButton setTextPadding(final float horizontal, final float vertical) {
    return this.setTextPadding(Insets.of(horizontal, vertical));
  }

  /**
   * The Insets constructor gets left, top, right, bottom unchanged, so (1, 2, 3, 4) becomes new
   * Insets(1, 2, 3, 4).
   */
  default ToggleButton setTextPadding(final float left, final float top, final float right, final float bottom) {
    return this.setTextPadding(new Insets(left, top, right, bottom));
  }

  /* Icon */

  IconPlacement iconPlacement();

  ToggleButton setIconPlacement(final IconPlacement placement);

  /* Caption */

  HorizontalAlignment captionAlignment();

  ToggleButton setCaptionAlignment(final HorizontalAlignment alignment);

  /**
   * Only text is null-checked; the message is "text".
   */
  record State(boolean selected, Text text) {

    public State {
      Objects.requireNonNull(text, "text");
    }
  }
}
