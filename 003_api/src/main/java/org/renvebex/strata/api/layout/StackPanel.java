package org.renvebex.strata.api.layout;

import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Container;

/**
 * A container that lays its children out in a line, along one axis.
 */
public interface StackPanel extends Container<StackPanel> {

  /**
   * Returns the axis the children are laid along.
   *
   * @return The direction children flow in
   */
  Orientation orientation();

  /**
   * Sets the axis the children are laid along.
   *
   * @param orientation The new axis
   *
   * @return This panel for chaining
   */
  StackPanel setOrientation(Orientation orientation);

  /**
   * Returns the space kept between consecutive children along the panel's axis.
   *
   * @return The gap, in logical pixels
   */
  float spacing();

  /**
   * Sets the gap between consecutive children along the panel's axis.
   *
   * @param spacing The gap, in logical pixels
   *
   * @return This panel for chaining
   */
  StackPanel setSpacing(float spacing);

  /**
   * Returns whether the gaps between children grow to fill the panel.
   *
   * @return {@code true} if the panel is spread
   */
  boolean isSpread();

  /**
   * Sets whether the gaps between children grow to fill the panel.
   *
   * @param spread {@code true} to spread the children
   *
   * @return This panel for chaining
   */
  StackPanel setSpread(boolean spread);

  /**
   * Returns a child's share of the leftover space.
   *
   * @param child The component to inspect
   *
   * @return The weight
   */
  float weight(Component<?> child);

  /**
   * Weights a child's share of the leftover space along the panel's axis.
   *
   * @param child The component to weight
   * @param weight The weight
   *
   * @return This panel for chaining
   */
  StackPanel setWeight(Component<?> child, float weight);

  /**
   * Adds a child and weights it in one call.
   *
   * @param child The component to add
   * @param weight The weight
   *
   * @return This panel for chaining
   */
  default StackPanel add(final Component<?> child, final float weight) {
    // Adds first and then weights, since setWeight takes a child already in the panel; the panel
    // returned by add carries the chain on.
    return add(child).setWeight(child, weight);
  }

  /**
   * The observable state of a stack panel.
   *
   * @param orientation The axis children flow along
   * @param spacing The gap between children, in logical pixels
   * @param spread Whether the gaps grow to fill the panel
   */
  record State(Orientation orientation, float spacing, boolean spread) {

    public State {
      // Only orientation is checked; spacing is taken as given, so negative or NaN values are not
      // refused here.
      Objects.requireNonNull(orientation, "orientation");
    }
  }
}
