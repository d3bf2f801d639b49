package org.renvebex.strata.api.control.field;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.value.Validatable;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;

/**
 * A color-selection control with a saturation/brightness square, a hue strip and an optional
 * alpha strip.
 */
public interface ColorPicker extends Component<ColorPicker>, Focusable<ColorPicker>, HasCursor<ColorPicker>,
    HasTooltip<ColorPicker>, HasContextMenu<ColorPicker>, Validatable<ColorPicker> {

  /**
   * Style keys are looked up by these exact strings, so changing a value detaches existing
   * stylesheets.
   */
  String STYLE_FRAME = "colorpicker.frame";
  String STYLE_MARKER = "colorpicker.marker";
  String STYLE_MARKER_OUTLINE = "colorpicker.marker.outline";
  String STYLE_DISABLED = "colorpicker.disabled";
  String STYLE_FOCUS = "colorpicker.focus";

  /**
   * Sizes in pixels; the preferred width is the square plus one strip plus spacing, and grows by
   * another strip and spacing when the alpha strip is shown.
   */
  float DEFAULT_SQUARE_SIZE = 96;
  float STRIP_WIDTH = 10;
  float SPACING = 4;

  /**
   * Requested before a color is picked.
   */
  EventType<ValueRequestEvent<ColorPicker, Integer>> PICK = EventType.valueRequest("color_picker.pick");
  /**
   * Fired when a color is picked.
   */
  EventType<ValueEvent<ColorPicker, Integer>> PICKED = EventType.valueReport("color_picker.picked");

  /**
   * The property is boxed Integer, while color() returns the packed int, so a color with the top
   * bit set reads as a negative number.
   */
  PropertyKey<ColorPicker, Integer> COLOR =
      PropertyKey.of("color_picker.color", ColorPicker::color, ColorPicker::setColor, ColorPicker.PICKED);

  /**
   * The selected color, as 0xAARRGGBB.
   */
  int color();

  /**
   * Sets the selected color as 0xAARRGGBB. Also moves the picker's hue/saturation/brightness
   * selection to the picked color.
   */
  ColorPicker setColor(int color);

  /**
   * The picker's own hue.
   */
  float hue();

  /**
   * The picker's own saturation.
   */
  float saturation();

  /**
   * The picker's own brightness.
   */
  float brightness();

  /**
   * When hidden, the alpha strip is not drawn and the alpha byte of the color cannot be edited
   * from the picker.
   */
  boolean isAlphaShown();

  /**
   * Shows or hides the alpha strip.
   */
  ColorPicker setAlphaShown(boolean shown);

  /**
   * Hue, saturation and brightness are kept beside the color because a grey or black color alone
   * does not fix the hue the picker shows.
   */
  record State(int color, float hue, float saturation, float brightness, boolean alphaShown) {}
}
