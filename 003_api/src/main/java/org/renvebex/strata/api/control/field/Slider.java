package org.renvebex.strata.api.control.field;

import java.util.function.DoubleFunction;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.value.Stepped;
import org.renvebex.strata.api.control.attribute.value.Validatable;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.state.PropertyKey;

/**
 * The horizontal or vertical continuous value slider.
 */
public interface Slider extends Component<Slider>, Focusable<Slider>, HasCursor<Slider>, HasTooltip<Slider>, HasContextMenu<Slider>,
    Stepped<Slider>, Validatable<Slider> {

  /**
   * Style keys are looked up by these exact strings, so changing a value detaches existing
   * stylesheets.
   */
  String STYLE_TRACK = "slider.track";
  String STYLE_TRACK_FOCUSED = "slider.track.focused";
  String STYLE_TRACK_DISABLED = "slider.track.disabled";
  String STYLE_INVALID = "slider.invalid";
  String STYLE_THUMB = "slider.thumb";
  String STYLE_THUMB_HOVERED = "slider.thumb.hovered";
  String STYLE_THUMB_DISABLED = "slider.thumb.disabled";
  String STYLE_TEXT = "slider.text";
  String STYLE_TEXT_DISABLED = "slider.text.disabled";
  String STYLE_PADDING = "slider.padding";
  String STYLE_TEXT_SCROLL = "slider.text.scroll";
  String STYLE_TEXT_SCROLL_MINIMUM = "slider.text.scroll.minimum";

  /**
   * Style key that sets how far a key press moves the value.
   */
  String STYLE_KEY_TRAVEL = "slider.key.travel";

  /**
   * Major and minor tick marks, drawn only once ticks are set.
   */
  String STYLE_TICK = "slider.tick";
  String STYLE_TICK_MINOR = "slider.tick.minor";

  /**
   * Fired when the slider is committed to a value.
   */
  EventType<ValueEvent<Slider, Double>> COMMITTED = EventType.valueReport("slider.committed");

  /**
   * Uses COMMITTED, not the live value, so listeners hear about a change when the value is
   * committed rather than on every drag step.
   */
  PropertyKey<Slider, Double> COMMITTED_VALUE =
      PropertyKey.of("slider.committed_value", Slider::value, Slider::setValue, Slider.COMMITTED);


  /**
   * @return the current value, live while dragging
   */
  @Override
  double value();

  /**
   * @return whether the slider is currently being dragged
   */
  boolean isAdjusting();

  /**
   * Shows tick marks along the track: major ticks spaced by {@code majorTicks} plus the given
   * number of minor ticks between them.
   */
  Slider setTicks(double majorTicks, int minorTicks);

  /**
   * Spacing between major ticks, in value units.
   */
  double majorTicks();

  /**
   * Number of minor ticks between two major ones; with majorTicks 10 and 4 minor ticks they fall
   * every 2.
   */
  int minorTicks();

  /**
   * When enabled, interactive adjustments snap to the ticks.
   */
  Slider setSnapToTicks(boolean snapToTicks);

  /**
   * Applies only to interactive changes; setValue is not named as snapping.
   */
  boolean snapsToTicks();

  /**
   * Overridden only to narrow the return type for chaining.
   */
  @Override
  Slider setValue(double value);

  @Override
  double min();

  @Override
  double max();

  @Override
  Slider setRange(double min, double max);

  @Override
  double step();

  @Override
  Slider setStep(double step);

  /**
   * @return the value change made by a key press
   */
  double keyStep();

  /**
   * Horizontal or vertical; changing it swaps the track's main axis.
   */
  Orientation orientation();

  Slider setOrientation(Orientation orientation);

  /**
   * Converts a value to its on-thumb visual label, as returned by {@link #labelText()}.
   */
  Slider setLabel(DoubleFunction<String> label);

  /**
   * @return the current on-thumb visual value label
   */
  String labelText();

  /**
   * @param value the current value, live while dragging
   * @param min the current minimum allowed value
   * @param max the current maximum allowed value
   * @param step the current smallest relative value change
   */
  record State(double value, double min, double max, double step) {}
}
