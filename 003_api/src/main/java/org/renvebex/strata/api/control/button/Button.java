/*
 * Declares the contract of a pressable button control. It covers style key names, a PRESS request
 * event type and a PRESSED report event type, text padding, icon placement, caption alignment,
 * link/default/cancel flags, and press(). The three float padding overloads are default methods
 * that build an Insets and forward to the single abstract setTextPadding(Insets), so an
 * implementation only has to handle that one. Setters return the Button itself. The nested State
 * record holds a snapshot of the text.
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
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ControlEvent;
import org.renvebex.strata.api.event.control.RequestEvent;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;

/**
 * Command button control that invokes an action when pressed.
 *
 * <p>Supports text, icon and default/cancel button flags. Declares PRESS/PRESSED events
 * for activation and integrates with the command system through
 * {@link HasCommand}.</p>
 */
public interface Button extends Component<Button>,
        Focusable<Button>,
        HasCursor<Button>,
        HasTooltip<Button>,
        HasContextMenu<Button>,
        HasText<Button>,
        HasIcon<Button>,
        HasCommand<Command.Action, Button> {

  /**
   * Style keys are plain strings under the "button." prefix. State variants such as hovered,
   * pressed and disabled, and the link text variants, each have a key of their own.
   */
  String STYLE_NORMAL = "button.normal";
  String STYLE_HOVERED = "button.hovered";
  String STYLE_PRESSED = "button.pressed";
  String STYLE_DISABLED = "button.disabled";
  String STYLE_FOCUS = "button.focus";
  String STYLE_DEFAULT = "button.default";
  String STYLE_TEXT = "button.text";
  String STYLE_TEXT_DISABLED = "button.text.disabled";
  String STYLE_LINK_TEXT = "button.link.text";
  String STYLE_LINK_TEXT_HOVERED = "button.link.text.hovered";
  String STYLE_LINK_TEXT_DISABLED = "button.link.text.disabled";
  String STYLE_PADDING = "button.padding";
  String STYLE_PADDING_ICON = "button.padding.icon";
  String STYLE_CLIP = "button.clip";
  String STYLE_TEXT_SCROLL = "button.text.scroll";
  String STYLE_TEXT_SCROLL_MINIMUM = "button.text.scroll.minimum";

  /**
   * PRESS is built with EventType.request and carries a RequestEvent. PRESSED below is built with
   * EventType.report and carries a ControlEvent. Their ids differ only by the trailing "ed", so
   * keep them apart when registering handlers.
   */
  EventType<RequestEvent<Button>> PRESS = EventType.request("button.press");

  EventType<ControlEvent<Button>> PRESSED = EventType.report("button.pressed");

  /* Text */

  @Override
  Text text();

  @Override
  Button setText(final Text text);

  /**
   * This is the one abstract padding setter, and each float overload below ends here.
   */
  Button setTextPadding(final Insets padding);

  Button clearTextPadding();

  /**
   * One value is wrapped with Insets.of, so setTextPadding(4f) forwards Insets.of(4f).
   */
  default Button setTextPadding(final float padding) {
    return this.setTextPadding(Insets.of(padding));
  }

  /**
   * The horizontal value comes first, matching the argument order of Insets.of(horizontal,
   * vertical).
   */
  default Button setTextPadding(final float horizontal, final float vertical) {
    return this.setTextPadding(Insets.of(horizontal, vertical));
  }

  /**
   * The Insets constructor receives left, top, right, bottom in parameter order, so
   * setTextPadding(1, 2, 3, 4) forwards new Insets(1, 2, 3, 4).
   */
  default Button setTextPadding(final float left, final float top, final float right, final float bottom) {
    return this.setTextPadding(new Insets(left, top, right, bottom));
  }

  /* Icon */

  IconPlacement iconPlacement();

  Button setIconPlacement(final IconPlacement placement);

  /* Caption */

  HorizontalAlignment captionAlignment();

  Button setCaptionAlignment(final HorizontalAlignment alignment);

  /* Link */

  boolean isLink();

  Button setLink(final boolean link);

  /* Default / Cancel */

  boolean isDefault();

  /**
   * The parameter is named defaultButton because default is a reserved word in Java.
   */
  Button setDefault(final boolean defaultButton);

  boolean isCancel();

  Button setCancel(final boolean cancel);

  /* Behaviors */

  /**
   * Causes the button to be "pressed".
   */
  void press();

  /**
   * This is an immutable snapshot holding only the text. The compact constructor throws
   * NullPointerException with message "text" when text is null.
   */
  record State(Text text) {

    public State {
      Objects.requireNonNull(text, "text");
    }
  }
}
