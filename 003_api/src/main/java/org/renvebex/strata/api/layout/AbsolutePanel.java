package org.renvebex.strata.api.layout;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Container;

/**
 * A container that positions its children at explicit coordinates.
 */
public interface AbsolutePanel extends Container<AbsolutePanel> {

  /**
   * Adds a child at the given position, relative to the panel's origin.
   *
   * @param child The component to add
   * @param x The horizontal position
   * @param y The vertical position
   *
   * @return This panel for chaining
   */
  AbsolutePanel add(Component<?> child, float x, float y);

  /**
   * Moves an existing child to a new position.
   *
   * @param child The component to move
   * @param x The new horizontal position
   * @param y The new vertical position
   *
   * @return This panel for chaining
   */
  AbsolutePanel move(Component<?> child, float x, float y);

}
