package org.renvebex.strata.api.layout;

/** The vertical placement of a child within its slot. */
public enum VerticalAlignment {
  /**
   * BASELINE is vertical only; HorizontalAlignment has no counterpart to it.
   */
  TOP,
  MIDDLE,
  BOTTOM,
  STRETCH,
  BASELINE
}
