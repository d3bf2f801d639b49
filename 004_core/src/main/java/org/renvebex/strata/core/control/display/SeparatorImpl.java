package org.renvebex.strata.core.control.display;

import java.util.Objects;
import java.util.Set;

import org.renvebex.strata.api.control.display.Separator;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.layout.VerticalAlignment;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

/**
 * The built-in display-only {@link Separator}.
 * <p>
 * Paints the theme's line paint across its bounds, stretched along its {@linkplain #orientation() orientation}
 * and {@link #thickness()} thick across it. When the theme also gives a shadow paint, the separator is twice as
 * thick and paints the line on one half and the shadow on the other.
 */
public final class SeparatorImpl extends BuiltInComponent<Separator> implements Separator {

  private static final Set<String> REQUIRED = Set.of("separator");

  private Orientation orientation;
  private float thickness;
  private Paint line;
  private Paint shadow;

  /** The memoized line rectangle. */
  private final RectCache lineRect = new RectCache();
  /** The memoized shadow rectangle. */
  private final RectCache shadowRect = new RectCache();

  /**
   * Creates a separator of the given {@code orientation}, one pixel thick and painted with no line.
   */
  public SeparatorImpl(final ComponentFactoryImpl ui, final Orientation orientation) {
    super(ui);
    this.thickness = 1F;
    // An unthemed separator paints nothing.
    this.line = Paint.NONE;
    this.shadow = Paint.NONE;
    // Called from the constructor so the alignment that matches the orientation is set too.
    setOrientation(orientation);
  }

  public Orientation orientation() {
    return this.orientation;
  }

  public Separator setOrientation(final Orientation orientation) {
    // The separator stretches along its orientation's axis and sits at the top or left across it.
    this.orientation = Objects.requireNonNull(orientation, "orientation");
    if (orientation == Orientation.HORIZONTAL) {
      setAlignment(HorizontalAlignment.STRETCH, VerticalAlignment.TOP);
    } else {
      setAlignment(HorizontalAlignment.LEFT, VerticalAlignment.STRETCH);
    }

    invalidateLayout();
    return this;
  }

  /** Whether the theme gave a shadow paint. */
  private boolean beveled() {
    // Compares identity with Paint.NONE, the fallback onApplyTheme uses when the theme gives no
    // shadow.
    return this.shadow != Paint.NONE;
  }

  public float thickness() {
    return this.thickness;
  }

  public Separator setThickness(final float thickness) {
    // The thickness sizes the measure: a new one re-measures.
    if (!(thickness >= 0F) || Float.isInfinite(thickness)) {
      throw new IllegalArgumentException("Thickness must be finite and not negative: " + thickness);
    }
    this.thickness = thickness;
    invalidateLayout();
    return this;
  }

  @Override
  protected Set<String> requiredStyleKeys() {
    return REQUIRED;
  }

  @Override
  protected void onApplyTheme(final Theme theme) {
    // The line is required; the shadow is optional — absent, the separator paints the line alone.
    this.line = theme.paintOr("separator", Paint.NONE);
    this.shadow = theme.paintOr("separator.shadow", Paint.NONE);
  }

  @Override
  protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
    // With a shadow, the line and the shadow each take one thickness.
    final float across = this.beveled() ? this.thickness * 2F : this.thickness;
    // Zero along the axis: the stretch alignment set by setOrientation supplies the length.
    return this.orientation == Orientation.HORIZONTAL
      ? new Size(0F, across)
      : new Size(across, 0F);
  }

  @Override
  protected void paint(final Painter painter, final Rect bounds) {
    if (!this.beveled()) {
      // No shadow: the line alone fills the bounds.
      this.line.paint(painter, bounds);
      return;
    }

    if (this.orientation == Orientation.HORIZONTAL) {
      // The line spans the upper half; the shadow the lower half.
      final float half = bounds.height() * 0.5F;
      this.line.paint(painter, this.lineRect.at(bounds.x(), bounds.y(), bounds.width(), half));
      this.shadow.paint(painter, this.shadowRect.at(bounds.x(), bounds.y() + half, bounds.width(), half));
    } else {
      // The line spans the left half; the shadow the right half.
      final float half = bounds.width() * 0.5F;
      this.line.paint(painter, this.lineRect.at(bounds.x(), bounds.y(), half, bounds.height()));
      this.shadow.paint(painter, this.shadowRect.at(bounds.x() + half, bounds.y(), half, bounds.height()));
    }
  }
}
