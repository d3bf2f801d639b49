package org.renvebex.strata.core.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Border;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.text.InlineMetrics;
import org.renvebex.strata.core.text.RichText;

/**
 * The paint, layout and measurement side of a {@code Toast} — a bubble of
 * rich, wrapped text.
 * <p>
 * Its look follows theme keys, falling back to the tooltip's so an unthemed
 * toast looks like a tooltip: {@code toast.background} (else
 * {@code tooltip.background}), the text as {@code toast.text} (else
 * {@code tooltip.text}), the gap with {@code toast.padding}, the first line as
 * {@code toast.title}, and two measures shaping the toast's size (resolved once
 * per theme change, not per layout):
 * <ul>
 *     <li>{@code toast.width.minimum} — a floor on the toast's width;</li>
 *     <li>{@code toast.line.gap} — the space between two lines.</li>
 * </ul>
 */
final class ToastView extends BuiltInComponent<ToastView> {

  static final Insets PADDING = Insets.of(6F);

  private static final Paint FALLBACK_BACKGROUND = Paint.solid(0xF0100010);
  private static final Border FALLBACK_EDGE = Border.of(0x805000FF, 1F);

  private final Text message;
  private final List<List<TextSpan>> lines;
  private final List<Float> lineHeights;
  private TextStyle textStyle;
  private float lineHeight;
  private Insets padding = PADDING;
  private TextStyle titleStyle;
  private float lineGap;
  private float minimumWidth;

  ToastView(final ComponentFactoryImpl factory, final Text message) {
    super(factory);
    this.message = message;
    this.lines = new ArrayList<>();
    this.lineHeights = new ArrayList<>();
    this.textStyle = TextStyle.DEFAULT;
    this.setBackground(FALLBACK_BACKGROUND);
    this.setBorder(FALLBACK_EDGE);
  }

  @Override
  protected void onApplyTheme(final Theme theme) {
    // A toast falls back to the tooltip background before its own constant, and a themed
    // background drops the fallback edge.
    final java.util.Optional<Paint> background = theme.paint("toast.background")
      .or(() -> theme.paint("tooltip.background"));
    this.setBackground(background.orElse(FALLBACK_BACKGROUND));
    this.setBorder(background.isPresent() ? Border.NONE : FALLBACK_EDGE);
    this.textStyle = theme.textStyleOr("toast.text", theme.textStyleOr("tooltip.text", TextStyle.DEFAULT));
    this.padding = theme.insetsOr("toast.padding", PADDING);
    // Null means the first line keeps the text style; measure() checks for it.
    this.titleStyle = theme.textStyle("toast.title").orElse(null);
    // Negative theme values are clamped so the gap and width floor never shrink the toast.
    this.lineGap = Math.max(0F, theme.metricOr("toast.line.gap", 0F));
    this.minimumWidth = Math.max(0F, theme.metricOr("toast.width.minimum", 0F));
  }

  @Override
  protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
    final TextMetrics metrics = context.text();
    this.lines.clear();
    // Wrap at a third of the available width, less the padding.
    final float wrapAt = Float.isInfinite(availableWidth) ? availableWidth
      : Math.max(1F, availableWidth / 3F - this.padding.horizontal());
    final List<TextSpan> spans = this.message.resolve(this.textStyle);
    this.lines.addAll(RichText.wrap(spans, wrapAt, metrics));
    // Only the first wrapped line becomes the title, so a long message puts later wrapped pieces
    // in the body style.
    if (this.titleStyle != null && !this.lines.isEmpty()) {
      final List<TextSpan> title = new ArrayList<>();
      for (final TextSpan span : this.lines.getFirst()) {
        title.add(new TextSpan(span.text(), this.titleStyle));
      }
      this.lines.set(0, title);
    }
    final InlineMetrics inline = InlineMetrics.of(metrics);
    // The base height is taken from every span, and each line is at least that tall, so lines keep
    // an even pitch.
    this.lineHeight = inline.textHeight(spans, this.textStyle);
    this.lineHeights.clear();
    float width = 0F;
    float height = 0F;
    for (final List<TextSpan> line : this.lines) {
      width = Math.max(width, RichText.width(line, metrics));
      final float lineHeight = Math.max(this.lineHeight, inline.lineHeight(line, this.textStyle));
      this.lineHeights.add(lineHeight);
      height += lineHeight;
    }
    // Gaps come only between lines: three lines add two gaps, and no lines add none.
    height += this.lineGap * Math.max(0, this.lines.size() - 1);
    // The minimum width is compared against width plus padding, so the padding counts toward the
    // floor.
    return new Size(Math.max(this.minimumWidth, width + this.padding.horizontal()),
      height + this.padding.vertical());
  }

  @Override
  protected void paint(final Painter painter, final Rect bounds) {
    final InlineMetrics metrics = InlineMetrics.of(this.environment().text());
    float y = bounds.y() + this.padding.top();
    for (int i = 0; i < this.lines.size(); i++) {
      final float lineHeight = this.lineHeights.get(i);
      // Uses the lines and heights measure() stored; painting before measure draws nothing.
      metrics.draw(painter, this.lines.get(i), bounds.x() + this.padding.left(), y, lineHeight, this.lineHeight);
      y += lineHeight + this.lineGap;
    }
  }

  @Override
  public String toString() {
    return "ToastView[" + this.message.plain() + "]";
  }
}
