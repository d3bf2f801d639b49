package org.renvebex.strata.api.component;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.text.Text;

/**
 * What a hoverable control shows when the pointer rests on it: either a set of
 * {@linkplain Lines text lines} or a {@linkplain Custom custom component} built by a
 * {@link ComponentFactory}.
 */
public sealed interface Tooltip {

  /** Style key for the tooltip's background paint. */
  String STYLE_BACKGROUND = "tooltip.background";
  /** Style key for the tooltip's text color. */
  String STYLE_TEXT = "tooltip.text";
  /** Style key for the tooltip's padding inside the frame. */
  String STYLE_PADDING = "tooltip.padding";
  /** Style key for the tooltip's frame. */
  String STYLE_FRAME = "tooltip.frame";
  /** Style key for the tooltip's outset. */
  String STYLE_OUTSET = "tooltip.outset";
  /** Style key for the hover delay before the tooltip appears, in milliseconds. */
  String STYLE_DELAY = "tooltip.delay";
  /** Style key for the tooltip's horizontal offset from the pointer. */
  String STYLE_OFFSET_X = "tooltip.offset.x";
  /** Style key for the tooltip's vertical offset from the pointer. */
  String STYLE_OFFSET_Y = "tooltip.offset.y";
  /** Style key for how far a tooltip sits below the anchored control. */
  String STYLE_BELOW = "tooltip.below";
  /** Style key for how far a tooltip shown below its anchor overlaps it. */
  String STYLE_BELOW_OVERLAP = "tooltip.below.overlap";
  /** Style key for the gap of a tooltip shown below its anchor. */
  String STYLE_BELOW_GAP = "tooltip.below.gap";

  /** The default hover delay before a tooltip appears, in milliseconds. */
  long DEFAULT_DELAY_MILLIS = 500;

  /**
   * A tooltip showing a single line of text.
   *
   * @param text the text to show
   * @return the tooltip
   */
  static Tooltip text(final Text text) {
    // List.of rejects a null element, so a null text fails here rather than when the tooltip is
    // shown.
    return new Lines(List.of(text));
  }

  /**
   * A tooltip showing a single line of plain text.
   *
   * @param text the text to show
   * @return the tooltip
   */
  static Tooltip text(final String text) {
    // Wraps the string as plain text and delegates, so both single-line forms end up as the same
    // one-line Lines tooltip.
    return Tooltip.text(Text.of(text));
  }

  /**
   * A tooltip showing the given lines of text.
   *
   * @param lines the lines to show, top to bottom
   * @return the tooltip
   */
  static Tooltip lines(final List<? extends Text> lines) {
    // This copy is repeated by the Lines constructor; either copy rejects a null list or a null
    // line, and later changes to the caller's list never reach the tooltip.
    return new Lines(List.copyOf(lines));
  }

  /**
   * A tooltip containing a custom component built with a {@link ComponentFactory}.
   *
   * @param builder builds the tooltip content
   * @return the tooltip
   */
  static Tooltip of(final Function<ComponentFactory, ? extends Component<?>> builder) {
    // The builder is stored, not run; it is called with a factory only when the content is needed,
    // so it may run more than once.
    return new Custom(builder);
  }

  /**
   * A tooltip showing text lines.
   *
   * @param lines the lines to show, top to bottom
   */
  record Lines(List<Text> lines) implements Tooltip {

    /**
     * Creates a line tooltip, copying {@code lines}.
     *
     * @param lines the lines to show
     */
    public Lines {
      // The compact constructor copies even lists that are already immutable, so a record built
      // directly and one built through the factory methods both hold an unmodifiable list without
      // nulls. An empty list is accepted.
      lines = List.copyOf(lines);
    }
  }

  /**
   * A tooltip built from a custom component.
   *
   * @param builder builds the tooltip content
   */
  record Custom(Function<ComponentFactory, ? extends Component<?>> builder) implements Tooltip {

    /**
     * Creates a custom tooltip.
     *
     * @param builder builds the tooltip content
     */
    public Custom {
      // Only the null check happens here; what the builder returns is not checked until it is
      // called.
      Objects.requireNonNull(builder, "builder");
    }
  }
}
