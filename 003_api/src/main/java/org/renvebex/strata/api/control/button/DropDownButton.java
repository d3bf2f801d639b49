/*
 * Declares the contract of a button tied to a Popup, which it shows and hides through the Openable
 * methods isOpen, open and close. It declares its own text padding, icon placement and caption
 * alignment members, matching Button's. Its float padding overloads likewise forward to
 * setTextPadding(Insets). popup() returns an Optional, so a button with no popup set is a state
 * callers must handle. The State record captures the text and the open flag.
 */
package org.renvebex.strata.api.control.button;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.popup.Openable;
import org.renvebex.strata.api.control.attribute.popup.Popup;
import org.renvebex.strata.api.control.attribute.text.HasIcon;
import org.renvebex.strata.api.control.attribute.text.HasText;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;

/**
 * Button that opens and closes an associated {@link Popup}.
 */
public interface DropDownButton extends Component<DropDownButton>,
        Focusable<DropDownButton>,
        HasCursor<DropDownButton>,
        HasTooltip<DropDownButton>,
        HasContextMenu<DropDownButton>,
        HasText<DropDownButton>,
        HasIcon<DropDownButton>,
        Openable<DropDownButton> {

  /**
   * This is the only style key declared here, and it covers the arrow.
   */
  String STYLE_ARROW = "dropdown.arrow";

  /* Text */

  @Override
  Text text();

  @Override
  DropDownButton setText(final Text text);

  DropDownButton setTextPadding(final Insets padding);

  DropDownButton clearTextPadding();

  /**
   * The single value is passed through Insets.of(padding).
   */
  default DropDownButton setTextPadding(final float padding) {
    return this.setTextPadding(Insets.of(padding));
  }

  /**
   * The values are forwarded as Insets.of(horizontal, vertical), horizontal first.
   */
  default DropDownButton setTextPadding(final float horizontal, final float vertical) {
    return this.setTextPadding(Insets.of(horizontal, vertical));
  }

  /**
   * The four values go to the Insets constructor in the same left, top, right, bottom order.
   */
  default DropDownButton setTextPadding(final float left, final float top, final float right, final float bottom) {
    return this.setTextPadding(new Insets(left, top, right, bottom));
  }

  /* Icon */

  IconPlacement iconPlacement();

  DropDownButton setIconPlacement(final IconPlacement placement);

  /* Caption */

  HorizontalAlignment captionAlignment();

  DropDownButton setCaptionAlignment(final HorizontalAlignment alignment);

  /* Behaviors */

  Optional<Popup<?>> popup();

  /**
   * The wildcard type accepts a popup of any type parameter.
   */
  DropDownButton setPopup(final Popup<?> popup);

  @Override
  boolean isOpen();

  @Override
  DropDownButton open();

  @Override
  DropDownButton close();

  /**
   * Only text is checked, because open is a primitive boolean and cannot be null.
   */
  record State(Text text, boolean open) {

    public State {
      Objects.requireNonNull(text, "text");
    }
  }
}
