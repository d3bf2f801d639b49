package org.renvebex.strata.api.layout;

/**
 * The size of a grid track. A track is either a fixed size in logical pixels, sized to its content, or a weight that takes up
 * free space.
 */
public sealed interface GridLength permits GridLength.Auto, GridLength.Fixed, GridLength.Weighted {

  /**
   * A track sized to the largest content it holds.
   *
   * @return The automatic length
   */
  static GridLength auto() {
    return AUTO;
  }

  /**
   * A track of a fixed size.
   *
   * @param size The size in logical pixels
   *
   * @return The fixed length
   */
  static GridLength fixed(final float size) {
    return new Fixed(size);
  }

  /**
   * A track of the given weight.
   *
   * @param weight The weight
   *
   * @return The weighted length
   */
  static GridLength weighted(final float weight) {
    return new Weighted(weight);
  }

  /**
   * Auto carries no data, so this one shared instance serves every auto() call.
   */
  GridLength AUTO = new Auto();

  /** A track sized to its content. */
  record Auto() implements GridLength {

  }

  /** A track of a fixed size.
   *
   * @param size The size in logical pixels
   */
  record Fixed(float size) implements GridLength {

    public Fixed {
      // Written as !(size >= 0) so that NaN, for which every comparison is false, is rejected
      // along with negatives; zero is allowed.
      if (!(size >= 0) || Float.isInfinite(size)) {
        throw new IllegalArgumentException("Fixed size must be finite and not negative: " + size);
      }
    }
  }

  /** A track that takes the given weight of free space.
   *
   * @param weight The weight
   */
  record Weighted(float weight) implements GridLength {

    public Weighted {
      // Same NaN-rejecting form as Fixed, but zero is refused too, since a zero weight would take
      // no share of free space.
      if (!(weight > 0) || Float.isInfinite(weight)) {
        throw new IllegalArgumentException("Weight must be positive and finite: " + weight);
      }
    }
  }
}
