package org.renvebex.strata.api.layout;

/** The horizontal placement of a child within its slot. */
public enum HorizontalAlignment {
  /**
   * LEFT and RIGHT are fixed sides; STRETCH fills the slot's width.
   */
  LEFT,
  CENTER,
  RIGHT,
  STRETCH
}
