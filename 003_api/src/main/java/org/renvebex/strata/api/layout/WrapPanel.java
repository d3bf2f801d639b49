package org.renvebex.strata.api.layout;

import java.util.Objects;

import org.renvebex.strata.api.component.Container;

/**
 * A container that lays its children out along a line, and wraps onto a new line when the next child no longer fits.
 */
public interface WrapPanel extends Container<WrapPanel> {

  /**
   * Returns the axis children are laid along before wrapping.
   *
   * @return The flow direction
   */
  Orientation orientation();

  /**
   * Sets the axis children are laid along before wrapping.
   *
   * @param orientation The new axis
   *
   * @return This panel
   */
  WrapPanel setOrientation(Orientation orientation);

  /**
   * Returns the gap kept between consecutive children on a line.
   *
   * @return The spacing, in logical pixels
   */
  float spacing();

  /**
   * Returns the gap kept between lines.
   *
   * @return The spacing, in logical pixels
   */
  float lineSpacing();

  /**
   * Sets the gaps between children and between lines.
   *
   * @param spacing The gap between children
   * @param lineSpacing The gap between lines
   *
   * @return This panel
   */
  WrapPanel setSpacing(float spacing, float lineSpacing);

  /**
   * Returns how each line is aligned within the panel.
   *
   * @return The line alignment
   */
  HorizontalAlignment lineAlignment();

  /**
   * Sets how each line is aligned within the panel.
   *
   * @param alignment The line alignment
   *
   * @return This panel
   */
  WrapPanel setLineAlignment(HorizontalAlignment alignment);

  /**
   * The observable state of a wrap panel.
   *
   * @param orientation The axis children flow along before wrapping
   * @param spacing The gap between children
   * @param lineSpacing The gap between lines
   * @param lineAlignment How each line is aligned within the panel
   */
  record State(Orientation orientation, float spacing, float lineSpacing, HorizontalAlignment lineAlignment) {

    /**
     * Both enum fields must be present, while the two spacings are stored unchecked and may be
     * negative or NaN.
     */
    public State {
      // Orientation decides which axis a line runs along, so a state without it cannot be laid
      // out.
      Objects.requireNonNull(orientation, "orientation");
      // The line alignment reuses HorizontalAlignment, so STRETCH is among the values it can hold.
      Objects.requireNonNull(lineAlignment, "lineAlignment");
    }
  }
}
