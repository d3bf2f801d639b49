package org.renvebex.strata.core.node;

import java.util.ArrayList;
import java.util.List;

import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Border;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.text.InlineMetrics;
import org.renvebex.strata.core.text.RichText;

/**
 * The paint, layout and measurement side of a {@code Tooltip}.
 * <p>
 * Its look follows theme keys: {@code tooltip.background}, {@code tooltip.frame}
 * and {@code tooltip.outset} for the bubble, {@code tooltip.text} for the text,
 * {@code tooltip.padding} for the gap, plus the neutral defaults here when a
 * theme never sets them.
 * </p>
 */
final class TooltipView extends BuiltInComponent<TooltipView> {

  static final Insets PADDING = Insets.of(4F);
  static final float LINE_GAP = 1F;

  /** The bubble a bare theme gets: a dark, translucent slab. */
  private static final Paint FALLBACK_BACKGROUND = Paint.solid(0xF0100010);
  /** A translucent rim around the fallback bubble. */
  private static final Border FALLBACK_BORDER = Border.of(0x805000FF, 1F);

  private final Tooltip tooltip;
  private final List<List<TextSpan>> lines;
  private final List<Float> lineHeights;
  private final List<Float> textHeights;
  private TextStyle textStyle;

  private Insets padding = PADDING;
  /** The themed bubble's surfaces; {@link Paint#NONE} when the fallback is used instead. */
  private Paint background = Paint.NONE;
  private Paint frame = Paint.NONE;
  private Insets outset = Insets.NONE;

  TooltipView(final ComponentFactoryImpl factory, final Tooltip tooltip) {
    super(factory);
    this.tooltip = tooltip;
    this.lines = new ArrayList<>();
    this.lineHeights = new ArrayList<>();
    this.textHeights = new ArrayList<>();
    this.textStyle = TextStyle.DEFAULT;

    this.setBackground(FALLBACK_BACKGROUND);
    this.setBorder(FALLBACK_BORDER);
  }

  @Override
  protected void onApplyTheme(final Theme theme) {
    final var background = theme.paint("tooltip.background");
    // With a themed background the base surface is cleared, and paint() draws the themed one grown
    // by its outset instead.
    this.setBackground(background.isPresent() ? Paint.NONE : FALLBACK_BACKGROUND);
    this.setBorder(background.isPresent() ? Border.NONE : FALLBACK_BORDER);

    // The themed surfaces are painted by the view itself, expanded by their outset.
    this.background = background.orElse(Paint.NONE);
    this.frame = theme.paintOr("tooltip.frame", Paint.NONE);
    this.outset = theme.insetsOr("tooltip.outset", Insets.NONE);
    this.textStyle = theme.textStyleOr("tooltip.text", TextStyle.DEFAULT);
    this.padding = theme.insetsOr("tooltip.padding", PADDING);
  }

  @Override
  protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
    final TextMetrics metrics = context.text();

    this.lines.clear();
    this.lineHeights.clear();
    this.textHeights.clear();
    if (this.tooltip instanceof final Tooltip.Lines lines) {
      for (final var text : lines.lines()) {
        // Each Tooltip.Lines entry is wrapped at infinite width, so it only splits at explicit
        // breaks; other tooltip kinds get no lines.
        this.lines.addAll(RichText.wrap(text.resolve(this.textStyle), Float.POSITIVE_INFINITY, metrics));
      }
    }

    // Lines are never wrapped to a width: the tooltip sizes itself to what it holds.
    float width = 0F;
    float height = 0F;
    for (final var line : this.lines) {
      width = Math.max(width, RichText.width(line, metrics));
      // Line and text heights are kept per line, so mixed-size lines get their own baseline when
      // drawn.
      final var inline = InlineMetrics.of(metrics);
      final float lineHeight = inline.lineHeight(line, this.textStyle);
      this.lineHeights.add(lineHeight);
      this.textHeights.add(inline.textHeight(line, this.textStyle));
      height += lineHeight;
    }
    // The fixed 1-unit gap appears only between lines; one line adds none.
    height += LINE_GAP * Math.max(0, this.lines.size() - 1);

    // An empty tooltip still measures to its padding.
    return new Size(width + this.padding.horizontal(), height + this.padding.vertical());
  }

  @Override
  protected void paint(final Painter painter, final Rect bounds) {
    // Skipped when both are NONE, which is the fallback case, so the base background and border
    // show alone.
    if (this.background != Paint.NONE || this.frame != Paint.NONE) {
      // The outset lets the bubble spill past the layout bounds without changing the measured
      // size.
      final Rect area = bounds.grow(this.outset);
      this.background.paint(painter, area);
      this.frame.paint(painter, area);
    }

    final InlineMetrics metrics = InlineMetrics.of(this.environment().text());
    float y = bounds.y() + this.padding.top();
    for (int i = 0; i < this.lines.size(); i++) {
      final float x = bounds.x() + this.padding.left();
      metrics.draw(painter, this.lines.get(i), x, y, this.lineHeights.get(i), this.textHeights.get(i));
      // Must step the same way measure() summed height, or text would overflow the bubble.
      y += this.lineHeights.get(i) + LINE_GAP;
    }
  }

  @Override
  public String toString() {
    return "TooltipView[" + this.tooltip + "]";
  }
}
