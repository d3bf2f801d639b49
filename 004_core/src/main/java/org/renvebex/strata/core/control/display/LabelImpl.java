package org.renvebex.strata.core.control.display;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.renvebex.strata.api.control.display.Label;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextOverflow;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.layout.Flow;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.MnemonicTarget;
import org.renvebex.strata.core.text.BidiRuns;
import org.renvebex.strata.core.text.InlineMetrics;
import org.renvebex.strata.core.text.Mnemonics;
import org.renvebex.strata.core.text.RichText;

/**
 * The built-in display-only {@link Label}.
 * <p>
 * The styled {@link Text} is resolved into runs, optionally {@link #wraps() wrapped} to the available width,
 * {@link #textAlignment() aligned} per line with the alignment {@linkplain Flow#resolve resolved} against the
 * reading direction, and {@linkplain #overflow() ellipsized} when the overflow mode asks for it. Lines grow to
 * the tallest run they carry and are drawn at {@link #textScale()}.
 * <p>
 * With mnemonic parsing on, the text is parsed for a mnemonic, shown marked only while the hosting root shows
 * mnemonics, and activating it hands focus to the next node.
 */
public final class LabelImpl extends BuiltInComponent<Label> implements Label, MnemonicTarget {

  /**
   * Never null: the constructor and setText both reject null, and setText compares against it with
   * equals to skip relayout when the text is unchanged.
   */
  private Text text;
  /** A {@code null} explicit style means "use the theme's default". */
  private TextStyle explicitStyle;
  /** The concrete theme default, resolved at {@link #onApplyTheme} so measurement never touches the theme. */
  private TextStyle themeStyle;
  private boolean wrap;
  private HorizontalAlignment textAlignment;
  /** The uniform factor the text is drawn at. */
  private float textScale;
  private TextOverflow overflow;
  /**
   * Off by default; while off, runs() returns the resolved text untouched and the mnemonic stays
   * -1.
   */
  private boolean mnemonicParsing;
  /** The parsed mnemonic, or {@code -1}; parsing records it as a side effect. */
  private int mnemonic = -1;
  /** Whether the last {@link #runs()} parse returned the marked variant. */
  private boolean measuredMarked;

  // Layout results from measure, so paint never shapes the text again.
  private final List<List<TextSpan>> lines;
  /**
   * Unscaled widths, index-aligned with lines and lineRuns; all three are cleared and refilled
   * together in measure.
   */
  private final List<Float> lineWidths;
  /**
   * Unscaled heights, index-aligned with lines; each is at least lineHeight.
   */
  private final List<Float> lineHeights;
  /** The nominal line height every line is grown to, from measure. */
  private float lineHeight;
  /** Each line's run plan, decided in measure. */
  private final List<BidiRuns> lineRuns = new ArrayList<>();
  /** Whether {@link #isRightToLeft()} answered {@code true} for the {@link #lineRuns}. */
  private boolean runsRightToLeft;

  // The ellipsized lines, rebuilt only when the painted width changes.
  private final List<List<TextSpan>> shownLines;
  private final List<BidiRuns> shownRuns = new ArrayList<>();
  private final List<Float> shownWidths;
  /**
   * The painted width, scaled, that shownLines were built for. NaN never equals a width, so the
   * next ellipsized paint always rebuilds.
   */
  private float shownForWidth;

  /**
   * Bound once, so every paint hands the painter the same Runnable instead of a new method
   * reference.
   */
  private final Runnable drawLines;

  /** The content rectangle {@link #drawLines} lays out. */
  private Rect paintBounds;
  /** The live painter, only while {@link #paint} is drawing lines. */
  private Painter painter;

  /**
   * Creates a label showing {@code text} — theme style, left-aligned, unscaled, and not wrapping
   * until asked.
   */
  public LabelImpl(final ComponentFactoryImpl ui, final Text text) {
    super(ui);
    this.text = Objects.requireNonNull(text, "text");
    this.themeStyle = TextStyle.DEFAULT;
    this.textAlignment = HorizontalAlignment.LEFT;
    this.textScale = 1F;
    this.overflow = TextOverflow.VISIBLE;
    this.lines = new ArrayList<>();
    this.lineWidths = new ArrayList<>();
    this.lineHeights = new ArrayList<>();
    this.shownLines = new ArrayList<>();
    this.shownWidths = new ArrayList<>();
    // NaN so that the first ellipsized paint builds shownLines.
    this.shownForWidth = Float.NaN;
    this.drawLines = this::drawLines;
  }

  @Override
  public Text text() {
    return this.text;
  }

  @Override
  public Label setText(final Text text) {
    Objects.requireNonNull(text, "text");
    // An equal text changes nothing, so it neither invalidates nor re-measures.
    if (!this.text.equals(text)) {
      this.text = text;
      // Wrapping and ellipsizing invalidate the whole layout; otherwise only the measure is redone.
      if (this.wrap || this.overflow == TextOverflow.ELLIPSIS) {
        invalidateLayout();
      } else {
        node().invalidateMeasure();
      }
    }
    return this;
  }

  public TextStyle style() {
    return this.explicitStyle != null ? this.explicitStyle : this.themeStyle;
  }

  @Override
  public Label setStyle(final TextStyle style) {
    this.explicitStyle = style;
    invalidateLayout();
    return this;
  }

  public boolean wraps() {
    return this.wrap;
  }

  @Override
  public Label setWrap(final boolean wrap) {
    this.wrap = wrap;
    invalidateLayout();
    return this;
  }

  public HorizontalAlignment textAlignment() {
    return this.textAlignment;
  }

  @Override
  public Label setTextAlignment(final HorizontalAlignment textAlignment) {
    // Paint only: every line's start is computed against its own width and the bounds.
    this.textAlignment = Objects.requireNonNull(textAlignment, "textAlignment");
    return this;
  }

  public float textScale() {
    return this.textScale;
  }

  public Label setTextScale(final float scale) {
    // Measure owned: the scaled extent sizes the layout.
    if (!(scale > 0F) || Float.isInfinite(scale)) {
      throw new IllegalArgumentException("Text scale must be finite and greater than 0: " + scale);
    }
    this.textScale = scale;
    invalidateLayout();
    return this;
  }

  public TextOverflow overflow() {
    return this.overflow;
  }

  @Override
  public Label setOverflow(final TextOverflow overflow) {
    this.overflow = Objects.requireNonNull(overflow, "overflow");
    invalidateLayout();
    return this;
  }

  public boolean isMnemonicParsing() {
    return this.mnemonicParsing;
  }

  public Label setMnemonicParsing(final boolean parsing) {
    // Parsing rewrites the text in measure, so toggling it is a layout change.
    if (parsing != this.mnemonicParsing) {
      this.mnemonicParsing = parsing;
      // Cleared so hasMnemonic answers false until the next measure parses again.
      this.mnemonic = -1;
      invalidateLayout();
    }
    return this;
  }

  /** Whether the mnemonic marks should show right now. */
  private boolean showsMnemonics() {
    return hostRoot() != null && hostRoot().showsMnemonics();
  }

  /**
   * The runs to shape: the resolved text, parsed for mnemonics first when enabled. The marked variant is
   * used only where {@linkplain #showsMnemonics() mnemonics show}; either way the parse records
   * {@link #mnemonic} so {@link #hasMnemonic} can answer.
   */
  private List<TextSpan> runs() {
    final List<TextSpan> runs = this.text.resolve(style());
    if (!this.mnemonicParsing) {
      return runs;
    }
    final Mnemonics parsed = Mnemonics.parse(runs);
    // Recorded even when the plain variant is returned, so a mnemonic still activates while its
    // mark is hidden.
    this.mnemonic = parsed.mnemonic();
    // Paint compares this with the live display state and relayouts when the two differ.
    this.measuredMarked = showsMnemonics();
    return this.measuredMarked ? parsed.marked() : parsed.plain();
  }

  @Override
  public boolean hasMnemonic(final int mnemonic) {
    return this.mnemonicParsing && this.mnemonic == mnemonic;
  }

  @Override
  public void activateMnemonic(final int mnemonic) {
    // A label has no action of its own: it passes focus to the next focusable node after it.
    if (hostRoot() != null) {
      hostRoot().focusNextAfter(this.node());
    }
  }

  @Override
  protected void onApplyTheme(final Theme theme) {
    // Resolved once per theme, so style() never walks the theme.
    this.themeStyle = theme.textStyleOr("label.text", TextStyle.DEFAULT);
  }

  @Override
  protected Size measureMinimum(final MeasureContext context) {
    final TextMetrics metrics = context.text();
    final List<TextSpan> runs = runs();
    // Wrapping: the floor is the widest single word at one line's height. Otherwise it is the full
    // unwrapped size, each line at least the shared nominal height.
    final InlineMetrics inline = InlineMetrics.of(metrics);
    if (this.wrap) {
      return new Size(
        longestWord(runs, metrics) * this.textScale,
        inline.textHeight(runs, style()) * this.textScale
      );
    }

    float width = 0F;
    float height = 0F;
    // Every line is grown to at least this nominal height, matching what measure does.
    float least = inline.textHeight(runs, style());
    // Wrapped against an unbounded width, so no line is broken for lack of room.
    for (final List<TextSpan> line : RichText.wrap(runs, Float.POSITIVE_INFINITY, metrics)) {
      width = Math.max(width, RichText.width(line, metrics));
      height += Math.max(least, inline.lineHeight(line, style()));
    }
    if (this.overflow == TextOverflow.ELLIPSIS) {
      // An ellipsized label may shrink down to the ellipsis itself.
      width = Math.min(width, metrics.width(new TextSpan("...", style())));
    }
    return new Size(width * this.textScale, height * this.textScale);
  }

  /** The widest word across {@code runs}, split at spaces and newlines; inline spans join the current word. */
  private static float longestWord(final List<TextSpan> runs, final TextMetrics metrics) {
    float best = 0F;
    float run = 0F;
    for (final TextSpan part : runs) {
      if (part.isInline()) {
        run += metrics.width(part);
        continue;
      }

      final String t = part.text();
      int from = 0;
      // Runs to length inclusive so the last word of the span is measured at the end of the text.
      for (int i = 0; i <= t.length(); i++) {
        final boolean end = i == t.length();
        if (end || t.charAt(i) == ' ' || t.charAt(i) == '\n') {
          if (i > from) {
            run += metrics.width(part.withText(t.substring(from, i)));
          }

          // At the end of a span the word is kept open, so a word split across two spans (say "ab"
          // then "cd") counts as one word.
          if (!end) {
            best = Math.max(best, run);
            run = 0F;
          }

          from = i + 1;
        }
      }
    }
    // The trailing word is never compared inside the loop, so it is compared here.
    return Math.max(best, run);
  }

  @Override
  protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
    final TextMetrics metrics = context.text();
    final List<TextSpan> runs = runs();
    // Wrap in unscaled units against the bound the scale leaves room for; the measured size then
    // carries the scale back out.
    final float maxWidth = this.wrap ? availableWidth / this.textScale : Float.POSITIVE_INFINITY;
    this.lines.clear();
    this.lineRuns.clear();
    this.lineWidths.clear();
    // Fresh lines make any ellipsized copies stale; NaN forces the next paint to rebuild them.
    this.shownForWidth = Float.NaN;

    // The run plan is decided here once per line and reused for painting.
    final boolean rightToLeft = isRightToLeft();
    // Kept so shorten() plans shortened lines in the same direction as the lines measured here.
    this.runsRightToLeft = rightToLeft;

    float width = 0F;
    for (final List<TextSpan> line : RichText.wrap(runs, maxWidth, metrics)) {
      final float lineWidth = RichText.width(line, metrics);
      this.lines.add(line);
      this.lineRuns.add(BidiRuns.of(line, rightToLeft));
      this.lineWidths.add(lineWidth);
      width = Math.max(width, lineWidth);
    }

    // A line never falls below the shared nominal height, but grows when a run is taller.
    final InlineMetrics inline = InlineMetrics.of(metrics);
    this.lineHeight = inline.textHeight(runs, style());
    this.lineHeights.clear();
    float height = 0F;
    for (final List<TextSpan> line : this.lines) {
      final float lineHeight = Math.max(this.lineHeight, inline.lineHeight(line, style()));
      this.lineHeights.add(lineHeight);
      height += lineHeight;
    }
    width *= this.textScale;
    // An ellipsized label never asks for more than the available width.
    if (this.overflow == TextOverflow.ELLIPSIS && width > availableWidth) {
      // The lower bound of 0 keeps a negative available width from producing a negative size.
      width = Math.max(0F, availableWidth);
    }
    return new Size(width, height * this.textScale);
  }

  @Override
  protected float baseline() {
    // Where the first line's glyphs sit; undeclared with nothing measured.
    if (this.lineHeights.isEmpty()) {
      return Float.NaN;
    }

    // A line grown past the nominal height centers its glyphs. Example: line 20, nominal 16 gives
    // a top offset of 2, before scaling.
    final float top = (this.lineHeights.get(0) - this.lineHeight) * 0.5F;
    return (top + environment().text().ascent(style())) * this.textScale;
  }

  @Override
  protected void paint(final Painter painter, final Rect bounds) {
    // The marked and plain variants are measured differently, so a change in mnemonic display relayouts.
    if (this.mnemonic != -1 && this.measuredMarked != showsMnemonics()) {
      invalidateLayout();
    }

    // Ellipsized lines are rebuilt against the width actually painted, in unscaled units.
    if (this.overflow == TextOverflow.ELLIPSIS && bounds.width() != this.shownForWidth) {
      shorten(bounds.width() / this.textScale);
      this.shownForWidth = bounds.width();
    }
    this.paintBounds = bounds;
    this.painter = painter;
    // The finally block drops the painter and the bounds even if drawing throws, so neither is
    // held past paint.
    try {
      painter.scaled(this.textScale, this.drawLines);
    } finally {
      this.painter = null;
      this.paintBounds = null;
    }
  }

  /**
   * Rebuilds the ellipsized lines against {@code width}, in unscaled units.
   */
  private void shorten(final float width) {
    final TextMetrics metrics = environment().text();
    this.shownLines.clear();
    this.shownRuns.clear();
    this.shownWidths.clear();
    for (int i = 0; i < this.lines.size(); i++) {
      final List<TextSpan> line = this.lines.get(i);
      // A line that already fits keeps its measured run plan and width.
      if (this.lineWidths.get(i) <= width) {
        this.shownLines.add(line);
        this.shownRuns.add(this.lineRuns.get(i));
        this.shownWidths.add(this.lineWidths.get(i));
      } else {
        final List<TextSpan> shortened = RichText.ellipsize(line, width, metrics);
        this.shownLines.add(shortened);
        // Uses the direction recorded in measure, not a fresh query, so it matches the unshortened
        // lines.
        this.shownRuns.add(BidiRuns.of(shortened, this.runsRightToLeft));
        this.shownWidths.add(RichText.width(shortened, metrics));
      }
    }
  }

  /** Draws every line in {@linkplain #paintBounds the painted content box} under the text-scale transform. */
  private void drawLines() {
    final boolean shortened = this.overflow == TextOverflow.ELLIPSIS;
    final List<BidiRuns> shown = shortened ? this.shownRuns : this.lineRuns;
    final List<Float> widths = shortened ? this.shownWidths : this.lineWidths;

    final float scale = this.textScale;
    // Divided by the scale because drawing happens inside the scaled transform. Example: x 30 at
    // scale 2 draws at 15.
    final float bx = this.paintBounds.x() / scale;
    final float by = this.paintBounds.y() / scale;
    final float boundsWidth = this.paintBounds.width() / scale;
    final InlineMetrics metrics = InlineMetrics.of(environment().text());

    // Resolved against the reading direction.
    final HorizontalAlignment alignment = Flow.resolve(this.textAlignment, isRightToLeft());
    float y = by;
    for (int i = 0; i < shown.size(); i++) {
      final float width = widths.get(i);
      final float x = switch (alignment) {
        // STRETCH is drawn at the leading edge.
        case LEFT, STRETCH -> bx;
        // A line wider than the bounds gets a negative offset and overhangs both edges equally.
        case CENTER -> bx + (boundsWidth - width) * 0.5F;
        case RIGHT -> bx + boundsWidth - width;
      };

      final float lineHeight = this.lineHeights.get(i);
      // Both the line's grown height and the shared nominal height are passed to the draw.
      metrics.draw(this.painter, shown.get(i), x, y, lineHeight, this.lineHeight);

      y += lineHeight;
    }
  }

  @Override
  protected Object snapshotState() {
    return new Label.State(this.text, style(), this.wrap, this.textAlignment);
  }
}
