package org.renvebex.strata.core.control.display;

import java.util.Objects;
import java.util.Set;

import org.renvebex.strata.api.control.display.BusyIndicator;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Caption;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.text.TextLine;

/**
 * The default {@link BusyIndicator}: a row of three dots below the {@linkplain #text() text}, one of them lit (drawn in the
 * {@code busy.dot.active} paint, the others in {@code busy.dot}) and the lit one stepping along the row every 300 milliseconds.
 * The control schedules its next step with {@code repaintAfter}, so it repaints only as often as the animation moves. The
 * dots are four pixels on a side, eight pixels apart, centered and anchored to the bottom edge. The text renders with the
 * {@code busy.text} style. When the theme has a {@code busy.dots.text} style, the dots are drawn as text instead, the lit
 * one as a capital letter.
 */
public final class BusyIndicatorImpl extends BuiltInComponent<BusyIndicator> implements BusyIndicator {

    /**
     * Only the dot paints are required; the text style and the letter mode are optional.
     */
    private static final Set<String> REQUIRED = Set.of("busy.dot", "busy.dot.active");

    /** The sequence of lit dot positions in one cycle — forward then back, so the lit dot bounces between the ends. */
    private static final int[] FRAMES = {0, 1, 2, 1};

    private static final int DOT_COUNT = 3;
    /**
     * Three 4-pixel dots at an 8-pixel pitch span 2*8 + 4 = 20 pixels.
     */
    private static final float DOTS_WIDTH = 20.0f;

    private final Rect[] dots = new Rect[BusyIndicatorImpl.DOT_COUNT];

    private Rect dotBounds;

    private Text text = Text.empty();
    private Paint dotPaint = Paint.NONE;
    private Paint activePaint = Paint.NONE;
    private TextStyle textStyle = TextStyle.DEFAULT;

    private TextLine line = TextLine.EMPTY;
    private float textWidth;
    private float lineHeight;

    private TextStyle dotsStyle;
    private final TextLine[] letterFrames = new TextLine[BusyIndicatorImpl.DOT_COUNT];
    private float lettersWidth;
    private float lettersHeight;

    public BusyIndicatorImpl(final ComponentFactoryImpl ui) {
        super(ui);
    }

    public Text text() {
        return this.text;
    }

    @Override
    public BusyIndicator setText(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.invalidateLayout();
        return this;
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return BusyIndicatorImpl.REQUIRED;
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.dotPaint = theme.paintOr("busy.dot", Paint.NONE);
        this.activePaint = theme.paintOr("busy.dot.active", Paint.NONE);
        this.textStyle = theme.textStyleOr("busy.text", TextStyle.DEFAULT);
        // Absent style leaves this null, which selects the painted dots throughout.
        this.dotsStyle = theme.textStyle("busy.dots.text").orElse(null);
    }

    private float dotsWidth() {
        return this.dotsStyle != null ? this.lettersWidth : BusyIndicatorImpl.DOTS_WIDTH;
    }

    private float dotsHeight() {
        return this.dotsStyle != null ? this.lettersHeight : 4.0f;
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        this.line = TextLine.of(this.text, this.textStyle, context.text());

        if (this.dotsStyle != null) {
            // Reset before the loop, which keeps the largest frame so the control does not jitter
            // as the lit letter moves.
            this.lettersWidth = 0.0f;
            this.lettersHeight = 0.0f;
            // One text per lit position, the lit dot shown as a capital letter.
            for (int lit = 0; lit < BusyIndicatorImpl.DOT_COUNT; lit++) {
                final var letters = new StringBuilder();
                for (int i = 0; i < BusyIndicatorImpl.DOT_COUNT; i++) {
                    letters.append(i > 0 ? " " : "").append(i == lit ? 'O' : 'o');
                }

                this.letterFrames[lit] = TextLine.of(Text.of(letters.toString()), this.dotsStyle, context.text());
                this.lettersWidth = Math.max(this.lettersWidth, this.letterFrames[lit].width());
                this.lettersHeight = Math.max(this.lettersHeight, this.letterFrames[lit].height());
            }
        }

        if (this.line.isEmpty()) {
            this.textWidth = 0.0f;
            this.lineHeight = 0.0f;
            // With no text the size is the dots alone, with no 4-pixel gap above them.
            return new Size(this.dotsWidth(), this.dotsHeight());
        }

        this.textWidth = this.line.width();
        this.lineHeight = this.line.height();
        // Text height, then a 4-pixel gap, then the dots; the width is the wider of text and dots.
        return new Size(Math.max(this.dotsWidth(), this.textWidth), this.lineHeight + 4.0f + this.dotsHeight());
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        if (!bounds.equals(this.dotBounds)) {
            // Dot rectangles are cached per bounds and rebuilt only when the bounds change.
            final float dotsX = bounds.x() + (bounds.width() - BusyIndicatorImpl.DOTS_WIDTH) * 0.5f;
            final float dotsY = bounds.bottom() - 4.0f;
            for (int i = 0; i < BusyIndicatorImpl.DOT_COUNT; i++) {
                this.dots[i] = new Rect(dotsX + i * 8.0f, dotsY, 4.0f, 4.0f);
            }

            this.dotBounds = bounds;
        }

        // The lit dot steps once per phase; the next step is scheduled here, so the control repaints itself exactly as often as
        // the animation moves.
        final long now = this.environment().millis();
        final long step = Math.floorDiv(now, 300L);
        // Delays until the next 300 ms boundary, e.g. now = 1250 repaints after 50 ms; floorMod
        // keeps it in 1..300 even for negative clocks.
        this.repaintAfter(300L - Math.floorMod(now, 300L));

        final int lit = BusyIndicatorImpl.FRAMES[(int) Math.floorMod(step, (long) BusyIndicatorImpl.FRAMES.length)];

        // The null check covers a paint before the first measure with a dots style, falling back
        // to painted dots.
        if (this.dotsStyle != null && this.letterFrames[lit] != null) {
            final var letters = this.letterFrames[lit];
            letters.draw(
                    painter,
                    Caption.center(bounds.x(), bounds.width(), letters.width()),
                    bounds.bottom() - this.lettersHeight);
        } else {
            for (int i = 0; i < BusyIndicatorImpl.DOT_COUNT; i++) {
                (i == lit ? this.activePaint : this.dotPaint).paint(painter, this.dots[i]);
            }
        }

        if (!this.line.isEmpty()) {
            // The text sits above the dots and the 4-pixel gap, aligned to the bottom edge like
            // the dots.
            this.line.draw(painter, Caption.center(bounds.x(), bounds.width(), this.textWidth), bounds.bottom() - this.dotsHeight() - 4.0f - this.lineHeight);
        }
    }
}
