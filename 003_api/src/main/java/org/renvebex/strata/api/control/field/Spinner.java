package org.renvebex.strata.api.control.field;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.value.Stepped;
import org.renvebex.strata.api.control.attribute.value.Validatable;
import org.renvebex.strata.api.layout.HorizontalAlignment;

/**
 * The number-input spinner with increment/decrement buttons.
 */
public interface Spinner extends Component<Spinner>, Focusable<Spinner>, HasCursor<Spinner>, HasTooltip<Spinner>, HasContextMenu<Spinner>,
    Stepped<Spinner>, Validatable<Spinner> {

  /**
   * Style keys are looked up by these exact strings.
   */
  String STYLE_BUTTON = "spinner.button";
  String STYLE_BUTTON_HOVERED = "spinner.button.hovered";
  String STYLE_BUTTON_DISABLED = "spinner.button.disabled";

  /**
   * Sizes in pixels; each button is 12 wide, inside a default width of 60.
   */
  float BUTTON_WIDTH = 12;
  float DEFAULT_WIDTH = 60;

  /**
   * @return the current value
   */
  @Override
  double value();

  /**
   * Overridden only to narrow the return type for chaining.
   */
  @Override
  Spinner setValue(double value);

  @Override
  double min();

  @Override
  double max();

  @Override
  Spinner setRange(double min, double max);

  @Override
  double step();

  @Override
  Spinner setStep(double step);

  /**
   * @return the number of decimals the value is displayed with, 0 for whole numbers
   */
  int decimals();

  /**
   * Affects display only, per decimals(); with 2 the value 3.14159 shows as 3.14.
   */
  Spinner setDecimals(int decimals);

  /**
   * Alignment of the number text within the field.
   */
  HorizontalAlignment textAlignment();

  Spinner setTextAlignment(HorizontalAlignment alignment);

  /**
   * Steps the value up by a single step.
   */
  void increment();

  /**
   * Steps the value down by a single step.
   */
  void decrement();

  /**
   * @param value the current value
   * @param min the current minimum allowed value
   * @param max the current maximum allowed value
   * @param step the current smallest relative value change
   * @param decimals the number of displayed decimals, 0 for whole numbers
   */
  record State(double value, double min, double max, double step, int decimals) {}
}
