package org.renvebex.strata.api.control.button;

/**
 * Placement of a control's icon relative to its text label.
 */
public enum IconPlacement {

  /**
   * Show the icon to the left (or leading side) of the text.
   */
  START,
  /**
   * Show the icon to the right (or trailing side) of the text.
   */
  END,
  /**
   * Show the icon above the text.
   */
  TOP,
  /**
   * Show the icon below the text.
   */
  BOTTOM;

  /**
   * TOP and BOTTOM stack the icon and text vertically; START and END lay them out side by side.
   */
  public boolean isVertical() {
    return this == TOP || this == BOTTOM;
  }
}
