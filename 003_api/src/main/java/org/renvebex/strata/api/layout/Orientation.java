package org.renvebex.strata.api.layout;

/** The axis a flow container lays its children along. */
public enum Orientation {
  /**
   * HORIZONTAL lays children along the x axis, VERTICAL along y.
   */
  HORIZONTAL,
  VERTICAL
}
