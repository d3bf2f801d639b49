package org.renvebex.strata.core.control.display;

import java.util.Objects;
import java.util.Set;

import org.renvebex.strata.api.control.display.ProgressBar;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Motion;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.layout.Flow;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.text.TextLine;

/**
 * The built-in animated {@link ProgressBar}.
 * <p>
 * A determinate bar paints a track across its whole bounds with the clamped value filled along its
 * {@linkplain #orientation() orientation} — from the bottom for a vertical bar, from the start edge for a
 * horizontal one (the right edge under right-to-left reading). Each new value glides the fill over
 * {@code progress.animation}. An {@linkplain #isIndeterminate() indeterminate} bar instead paints a
 * {@code progress.segment} that travels across the track once per {@link #SEGMENT_PERIOD}.
 * <p>
 * The optional text is centered inside the padding. Values are clamped into the range and reported only
 * on a real change; switching indeterminacy reports nothing.
 */
public final class ProgressBarImpl extends BuiltInComponent<ProgressBar> implements ProgressBar {

  /** The default length along the bar's axis. */
  public static final float DEFAULT_WIDTH = 100F;
  /** The default padding around the text. */
  public static final Insets DEFAULT_PADDING = Insets.of(2F);
  /** The milliseconds one pass of the indeterminate segment takes to cross the track. */
  public static final long SEGMENT_PERIOD = 1500L;
  /** The share of the track the indeterminate segment spans. */
  public static final float SEGMENT_SHARE = 0.25F;
  /** The shortest the indeterminate segment may be along its axis. */
  public static final float MIN_SEGMENT_LENGTH = 8F;

  /**
   * A shared empty result for bounds with no room along the axis.
   */
  private static final Rect[] NO_SEGMENTS = {};

  private static final Set<String> REQUIRED = Set.of("progress.track", "progress.fill");

  /**
   * Always within [min, max]: apply() clamps every value before storing it.
   */
  private double value;
  private double min;
  private double max;
  /** Never {@code null}; the empty text renders nothing. */
  private Text text;
  private boolean indeterminate;
  private Orientation orientation = Orientation.HORIZONTAL;
  // Theme-resolved paints, text style and padding.
  private Paint trackPaint;
  private Paint fillPaint;
  private Paint segmentPaint;
  private TextStyle textStyle;
  private TextLine line;
  private float textWidth;
  private float lineHeight;
  private Insets padding = DEFAULT_PADDING;

  // Memoized paint geometry: the fill rectangle, and the segment steps recomputed only when the
  // bounds or the direction change.
  private final RectCache fillRect = new RectCache();
  private Rect[] segments = NO_SEGMENTS;
  private Rect segmentBounds = Rect.ZERO;
  private boolean segmentsRightToLeft;

  // The eased fill fraction, 0..1 along the axis: each apply glides it to the new fraction, and paint
  // draws whatever is showing.
  private float shownFraction;
  /**
   * Zero until a theme sets it.
   */
  private long animationMillis;
  private final Motion fillMotion = new Motion(fraction -> {
    this.shownFraction = fraction;
    repaint();
  });

  /**
   * Creates a determinate horizontal bar with the range 0..1 at value 0.
   */
  public ProgressBarImpl(final ComponentFactoryImpl ui) {
    super(ui);
    this.max = 1D;
    this.text = Text.empty();
    // An unthemed bar paints nothing.
    this.trackPaint = Paint.NONE;
    this.fillPaint = Paint.NONE;
    this.segmentPaint = Paint.NONE;
    this.textStyle = TextStyle.DEFAULT;
    this.line = TextLine.EMPTY;
  }

  public double value() {
    return this.value;
  }

  @Override
  public ProgressBar setValue(final double value) {
    // NaN would pass through the Math.max and Math.min clamp unchanged, so it is rejected here.
    if (Double.isNaN(value)) {
      throw new IllegalArgumentException("value is NaN");
    }

    apply(value);
    return this;
  }

  public Orientation orientation() {
    return this.orientation;
  }

  public ProgressBar setOrientation(final Orientation orientation) {
    // The segment geometry depends on the orientation: drop it so the next paint rebuilds it.
    this.orientation = Objects.requireNonNull(orientation, "orientation");
    this.segmentBounds = Rect.ZERO;
    invalidateLayout();
    return this;
  }

  /** Whether the bar runs vertically — the fill rises from the bottom. */
  private boolean vertical() {
    return this.orientation == Orientation.VERTICAL;
  }

  public double min() {
    return this.min;
  }

  public double max() {
    return this.max;
  }

  @Override
  public ProgressBar setRange(final double min, final double max) {
    // Also rejects NaN and infinities. max equal to min would divide by zero in apply().
    if (!Double.isFinite(min) || !Double.isFinite(max) || max <= min) {
      throw new IllegalArgumentException("Bad range " + min + " to " + max);
    }

    this.min = min;
    this.max = max;
    // Re-clamp the current value into the new range.
    apply(this.value);
    return this;
  }

  /**
   * Clamps {@code value} into range, retargets the eased fill toward its fraction, and reports the
   * change if the clamped value differs from the current one.
   */
  private void apply(final double value) {
    // Example: range 0..1 with value 1.5 stores 1.
    final double clamped = Math.max(this.min, Math.min(this.max, value));
    final double old = this.value;
    if (clamped != old) {
      this.value = clamped;
    }

    // Example: range 10..20 with value 15 gives a fraction of 0.5.
    final float fraction = (float) ((clamped - this.min) / (this.max - this.min));
    // Restart only toward a new destination, so an equal re-apply does not cancel an in-flight glide.
    if (fraction != this.fillMotion.destination(this.shownFraction)) {
      this.fillMotion.move(motionAnimator(), this.animationMillis, this.shownFraction, fraction);
    }

    if (clamped != old) {
      // Reported after the glide is retargeted, and only for a real change.
      report(CHANGED, clamped, old);
    }
  }

  public boolean isIndeterminate() {
    return this.indeterminate;
  }

  public ProgressBar setIndeterminate(final boolean indeterminate) {
    // Paint only: the value neither changes nor reports.
    if (this.indeterminate != indeterminate) {
      this.indeterminate = indeterminate;
      repaint();
    }

    return this;
  }

  public Text text() {
    return this.text;
  }

  @Override
  public ProgressBar setText(final Text text) {
    this.text = Objects.requireNonNull(text, "text");
    invalidateLayout();
    return this;
  }

  @Override
  protected Set<String> requiredStyleKeys() {
    return REQUIRED;
  }

  @Override
  protected void onApplyTheme(final Theme theme) {
    this.trackPaint = theme.paintOr("progress.track", Paint.NONE);
    this.fillPaint = theme.paintOr("progress.fill", Paint.NONE);
    // The optional segment paint falls back to the fill paint.
    this.segmentPaint = theme.paintOr("progress.segment", this.fillPaint);
    this.textStyle = theme.textStyleOr("progress.text", TextStyle.DEFAULT);
    this.padding = theme.insetsOr("progress.padding", DEFAULT_PADDING);
    this.animationMillis = Motion.millis(theme, "progress.animation");
  }

  @Override
  protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
    this.line = TextLine.of(this.text, this.textStyle, context.text());
    this.textWidth = this.line.width();
    this.lineHeight = this.line.height();
    // The bar's thickness across its axis fits the text and its padding.
    final float thickness = this.lineHeight + this.padding.vertical();
    // A vertical bar swaps the axes, so DEFAULT_WIDTH becomes its height.
    return this.vertical()
      ? new Size(Math.max(thickness, this.textWidth + this.padding.horizontal()), DEFAULT_WIDTH)
      : new Size(Math.max(DEFAULT_WIDTH, this.textWidth + this.padding.horizontal()), thickness);
  }

  @Override
  protected void paint(final Painter painter, final Rect bounds) {
    this.trackPaint.paint(painter, bounds);
    if (this.indeterminate) {
      paintSegments(painter, bounds);
    } else {
      final float fraction = this.shownFraction;
      final boolean vertical = this.vertical();
      // A fraction of 0 paints no fill, only the track.
      if (fraction > 0F && vertical) {
        // A vertical bar fills from the bottom edge up.
        final float height = bounds.height() * fraction;
        this.fillPaint.paint(painter, this.fillRect.at(bounds.x(), bounds.bottom() - height, bounds.width(), height));
      } else if (fraction > 0F) {
        final float width = bounds.width() * fraction;
        // A right-to-left bar fills from the right edge.
        this.fillPaint.paint(painter, this.fillRect.at(isRightToLeft() ? bounds.right() - width : bounds.x(),
          bounds.y(), width, bounds.height()));
      }
    }

    if (!this.line.isEmpty()) {
      // The text centers in what remains inside the padding.
      final Insets p = this.padding;
      this.line.draw(painter,
        bounds.x() + p.left() + (bounds.width() - p.horizontal() - this.textWidth) * 0.5F,
        bounds.y() + p.top() + (bounds.height() - p.vertical() - this.lineHeight) * 0.5F);
    }
  }

  /**
   * Paints the indeterminate segment for the current point of its {@link #SEGMENT_PERIOD} and schedules
   * the repaint for the next step.
   */
  private void paintSegments(final Painter painter, final Rect bounds) {
    final Rect[] segments = segments(bounds, isRightToLeft());
    if (segments.length > 0) {
      // floorMod keeps the phase in [0, SEGMENT_PERIOD) even for a negative clock.
      final long now = Math.floorMod(environment().millis(), SEGMENT_PERIOD);
      // Example: 125 steps with now at 700 gives i = 700 × 125 / 1500 = 58.
      final int i = (int) (now * segments.length / SEGMENT_PERIOD);
      // Ceiling division gives the start time of the next step.
      final long due = ((i + 1L) * SEGMENT_PERIOD + segments.length - 1L) / segments.length;
      // At least 1 ms, so the repaint is never scheduled with a zero or negative delay.
      repaintAfter(Math.max(1L, due - now));

      final Rect segment = segments[i];
      if (segment != null) {
        this.segmentPaint.paint(painter, segment);
      }
    }
  }

  /**
   * Returns the segment rectangle for every step of the sweep, with {@code null} where a step shows
   * nothing; recomputed only when the bounds or the direction change.
   * <p>
   * Step {@code i} covers {@code [i - length, i]} along the axis from the leading edge, clipped to the
   * track, where {@code length} is {@link #SEGMENT_SHARE} of the axis but at least
   * {@link #MIN_SEGMENT_LENGTH}. Horizontally the leading edge is the left, mirrored about the track for
   * right-to-left reading; vertically it is the bottom. Bounds with no room along the axis give the
   * empty array.
   */
  private Rect[] segments(final Rect bounds, final boolean rightToLeft) {
    // Cached while both the bounds and the direction are unchanged.
    if (bounds.equals(this.segmentBounds) && rightToLeft == this.segmentsRightToLeft) {
      return this.segments;
    }

    final boolean vertical = this.vertical();
    // The length along the bar's axis.
    final float span = vertical ? bounds.height() : bounds.width();
    // Examples: span 100 gives length 25; span 20 gives 8 (the minimum); span 4 gives 4, capped by
    // the span.
    final float length = Math.min(span, Math.max(MIN_SEGMENT_LENGTH, span * SEGMENT_SHARE));
    // span + length steps let the segment slide fully off the far edge. Example: span 100 and
    // length 25 give 125 steps.
    final int n = span > 0F ? (int) Math.ceil(span + length) : 0;
    final Rect[] segments = new Rect[n];
    for (int i = 0; i < n; i++) {
      if (vertical) {
        // Distances from the bottom edge, (i - length, i] clipped to [0, span].
        final float t0 = Math.max(0F, i - length);
        final float t1 = Math.min(span, i);
        segments[i] = t1 > t0
          ? new Rect(bounds.x(), bounds.bottom() - t1, bounds.width(), (t1 - t0))
          : null;
      } else {
        // Step i occupies [x - length + i, x + i] intersected with the track.
        final float x0 = Math.max(bounds.x(), bounds.x() - length + i);
        final float x1 = Math.min(bounds.right(), bounds.x() + i);
        final Rect segment = x1 > x0
          ? new Rect(x0, bounds.y(), x1 - x0, bounds.height())
          : null;
        // Right-to-left reading mirrors each step about the track.
        segments[i] = (segment != null && rightToLeft) ? Flow.mirror(segment, bounds) : segment;
      }
    }

    this.segments = segments;
    this.segmentBounds = bounds;
    this.segmentsRightToLeft = rightToLeft;
    return segments;
  }
}
