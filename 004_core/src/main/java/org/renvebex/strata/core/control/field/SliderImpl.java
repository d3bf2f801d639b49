/*
 * Holds a number clamped to a min–max range and optionally snapped to a step or tick grid, changed
 * by left-button press and drag or by arrow, page, Home and End keys. User input passes through
 * change, which normalizes the value and issues a CHANGE request; only an accepted request reaches
 * setValue and apply, which update the label, report CHANGED, recheck validity and then report
 * COMMITTED unless a pointer adjustment is in progress, in which case release or detach commits.
 * Painting draws the themed track, then cached tick rects, then the thumb at its fraction of the
 * travel, then an optionally scrolling label. Theme paints and styles are read in onApplyTheme,
 * and label lines are rebuilt lazily in paint.
 */
package org.renvebex.strata.core.control.field;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.DoubleFunction;
import java.util.function.Function;

import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.control.field.Slider;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Caption;
import org.renvebex.strata.core.control.Validity;
import org.renvebex.strata.core.layout.Flow;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.state.ConversionTarget;
import org.renvebex.strata.core.text.TextLine;

/**
 * The standard {@link Slider}: a thumb dragged along a track, selecting a number between
 * {@link #setRange(double, double) min and max}.
 *
 * <p>The track, thumb, ticks, and label are themed. The optional label is drawn vertically centered
 * within the slider and scrolls when it is too long for the width.
 *
 * <p>Keys arrive through {@link #onKey}; pointer input is handled by
 * {@link #onPointerPress press}, {@link #onDrag drag}, and {@link #onPointerRelease release}.
 */
public final class SliderImpl extends BuiltInComponent<Slider> implements Slider, ConversionTarget {

    private static final Set<String> REQUIRED = Set.of("slider.track", "slider.thumb", "slider.thumb.hovered");

    private final Validity validity;
    private final Caption caption;

    /**
     * Kept normalized against the current range and grid; it starts at 0, which lies inside the
     * default 0 to 1 range.
     */
    private double value;
    private double min;
    private double max;
    private double step;
    private DoubleFunction<String> label;
    private Orientation orientation;

    private String labelText = "";
    /**
     * True from a left press until release or detach; while set, apply reports CHANGED but defers
     * COMMITTED.
     */
    private boolean adjusting;
    /**
     * Last value reported as COMMITTED; it starts at 0, so an unchanged initial 0 never commits.
     */
    private double committed;
    /**
     * Major tick spacing in value units; 0 disables ticks and tick snapping, and minorTicks counts
     * ticks between adjacent majors.
     */
    private double majorTicks;
    private int minorTicks;
    private boolean snapToTicks;
    private Paint tick;
    private Paint minorTick;
    /**
     * Tick geometry cached by placeTicks; tickBounds and ticksRightToLeft record what it was
     * placed for, and ticksStale forces a re-place after a setting change.
     */
    private final List<Rect> tickRects = new ArrayList<>();
    private final List<Rect> minorTickRects = new ArrayList<>();
    private Rect tickBounds;
    private boolean ticksStale = true;
    private boolean ticksRightToLeft;
    private Paint track;
    private Paint trackFocused;
    private Paint trackDisabled;
    private Paint thumb;
    private Paint thumbHovered;
    private Paint thumbDisabled;

    private TextStyle textStyle;
    private TextStyle disabledTextStyle;
    /**
     * Null means the label must be rebuilt at the next paint; labelHeight is measured with the
     * enabled style only.
     */
    private TextLine labelSpan;
    private TextLine disabledLabelSpan;
    private float labelHeight;
    private Insets padding = Insets.NONE;

    /**
     * Pixels the thumb moves per key press, from the theme; 0 falls back to one hundredth of the
     * range.
     */
    private float keyTravel;

    private Rect thumbRect;

    /**
     * The thumb's extent along the track, in pixels.
     */
    public static final float THUMB_WIDTH = 8f;

    public static final float DEFAULT_WIDTH = 150f;
    public static final float DEFAULT_HEIGHT = 20f;

    /**
     * How many key steps a page key moves the value.
     */
    public static final int PAGE_STEPS = 10;

    /**
     * The least gap, in pixels, between drawn ticks; minor ticks closer than this are dropped, and when
     * the major ticks are closer than this no ticks are drawn.
     */
    public static final float MIN_TICK_GAP = 3f;

    /**
     * Step and majorTicks stay 0, so the value starts continuous with no ticks, and the theme
     * paints stay NONE until a theme is applied.
     */
    public SliderImpl(final ComponentFactoryImpl ui) {
        super(ui);
        this.validity = new Validity(this.node(), this::validated);
        this.caption = new Caption();
        this.min = 0d;
        this.max = 1d;
        this.labelText = "";
        this.orientation = Orientation.HORIZONTAL;
        this.track = Paint.NONE;
        this.trackFocused = Paint.NONE;
        this.trackDisabled = Paint.NONE;
        this.thumb = Paint.NONE;
        this.thumbHovered = Paint.NONE;
        this.thumbDisabled = Paint.NONE;
        this.tick = Paint.NONE;
        this.minorTick = Paint.NONE;
        this.textStyle = TextStyle.DEFAULT;
        this.disabledTextStyle = TextStyle.DEFAULT;
        this.setCursor(CursorKind.HAND);
    }

    public double value() {
        return this.value;
    }

    @Override
    public Slider setValue(final double value) {
        // Only NaN is rejected; infinities clamp to min or max in normalize.
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("Value must not be NaN");
        }
        this.apply(this.normalize(value));
        return this;
    }

    public double min() {
        return this.min;
    }

    public double max() {
        return this.max;
    }

    @Override
    public Slider setRange(final double min, final double max) {
        // Equal or reversed ends are rejected, so max minus min is always positive and fraction
        // never divides by zero.
        if (!Double.isFinite(min) || !Double.isFinite(max) || max <= min) {
            throw new IllegalArgumentException("Range must be finite with max above min: " + min + " to " + max);
        }
        this.min = min;
        this.max = max;
        this.ticksStale = true;
        // The current value is re-normalized against the new range, so narrowing it can fire
        // CHANGED and COMMITTED.
        this.apply(this.normalize(this.value));
        return this;
    }

    public double step() {
        return this.step;
    }

    @Override
    public Slider setStep(final double step) {
        // The negated comparison also rejects NaN; a step of 0 means no snapping.
        if (!(step >= 0d) || Double.isInfinite(step)) {
            throw new IllegalArgumentException("Step must be finite and not negative: " + step);
        }
        this.step = step;
        this.apply(this.normalize(this.value));
        return this;
    }

    public boolean isAdjusting() {
        return this.adjusting;
    }

    public Slider setTicks(final double major, final int minorPerMajor) {
        // As with the step, the negated comparison rejects a NaN major spacing.
        if (!(major >= 0d) || Double.isInfinite(major) || minorPerMajor < 0) {
            throw new IllegalArgumentException("Ticks must be finite and not negative: " + major + ", " + minorPerMajor);
        }
        this.majorTicks = major;
        this.minorTicks = minorPerMajor;
        this.ticksStale = true;
        this.apply(this.normalize(this.value));
        this.repaint();
        return this;
    }

    public double majorTicks() {
        return this.majorTicks;
    }

    public int minorTicks() {
        return this.minorTicks;
    }

    public Slider setSnapToTicks(final boolean snap) {
        this.snapToTicks = snap;
        this.apply(this.normalize(this.value));
        return this;
    }

    public boolean snapsToTicks() {
        return this.snapToTicks;
    }

    /**
     * The spacing between adjacent ticks, major or minor; zero without major ticks.
     */
    private double tickSpacing() {
        // For example, major 10 with 4 minors per major gives a spacing of 10 / 5 = 2.
        return this.majorTicks > 0d ? this.majorTicks / (this.minorTicks + 1) : 0d;
    }

    /**
     * The stepping grid: the tick spacing while snapping to ticks, otherwise the {@link #step}.
     */
    private double grid() {
        // Snapping to ticks has effect only while major ticks exist; otherwise the step is used,
        // and 0 means continuous.
        return this.snapToTicks && this.majorTicks > 0d ? this.tickSpacing() : this.step;
    }

    public double keyStep() {
        // Without a grid, the theme's pixel travel is converted to value units: range 0..1, travel
        // 2 and width 150 give 1 * 2 / 142, about 0.014. With no layout yet, the length is too
        // small and the one-hundredth fallback applies.
        if (this.grid() > 0d) {
            return this.grid();
        }
        final var bounds = this.bounds();
        final float length = this.orientation == Orientation.HORIZONTAL ? bounds.width() : bounds.height();
        // The theme sets how far the thumb travels per press — the default is 1/100th of the range.
        if (this.keyTravel > 0f && length > SliderImpl.THUMB_WIDTH) {
            return (this.max - this.min) * this.keyTravel / (length - SliderImpl.THUMB_WIDTH);
        }
        return (this.max - this.min) / 100d;
    }

    public Orientation orientation() {
        return this.orientation;
    }

    public Slider setOrientation(final Orientation orientation) {
        this.orientation = Objects.requireNonNull(orientation, "orientation");
        this.ticksStale = true;
        this.invalidateLayout();
        return this;
    }

    public Slider setLabel(final DoubleFunction<String> label) {
        this.label = label;
        this.updateLabel();
        return this;
    }

    public String labelText() {
        return this.labelText;
    }

    /**
     * Clamps to the range and then snaps to the nearest {@link #grid()} node, computing the node in
     * decimal to avoid floating-point drift. A value nearer to {@link #max} than to its node snaps to
     * {@link #max}.
     */
    private double normalize(final double requested) {
        // Worked example with range 0..10 and step 3: 9.8 rounds to node 9, but 10 - 9.8 = 0.2 is
        // under 0.8, so it returns 10; 8 rounds to node 9 and stays there because 2 is not under
        // 1.
        final double clamped = Math.clamp(requested, this.min, this.max);
        final double spacing = this.grid();
        if (spacing <= 0d) {
            return clamped;
        }
        // BigDecimal.valueOf goes through the double's decimal string, so a step of 0.1 multiplies
        // as exactly 0.1 rather than its binary expansion.
        final var units = BigDecimal.valueOf(Math.round((clamped - this.min) / spacing));
        // The tick spacing is recomputed in decimal; with DECIMAL64, a spacing such as 1/3 keeps
        // 16 significant digits.
        final var unit = this.snapToTicks && this.majorTicks > 0d
                ? BigDecimal.valueOf(this.majorTicks).divide(BigDecimal.valueOf(this.minorTicks + 1L), MathContext.DECIMAL64)
                : BigDecimal.valueOf(this.step);
        final double node = BigDecimal.valueOf(this.min).add(unit.multiply(units)).doubleValue();
        // Rounding up can land one node past max, so the node is capped before the nearest-end
        // comparison.
        final double snapped = Math.min(node, this.max);
        return this.max - clamped < Math.abs(clamped - snapped) ? this.max : snapped;
    }

    private void apply(final double next) {
        // An unchanged value fires nothing and leaves the label alone; note that -0.0 equals 0.0
        // here.
        if (next == this.value) {
            return;
        }
        final double previous = this.value;
        // The value is stored before updateLabel so the label function sees the new value, and
        // CHANGED is reported before validity is rechecked.
        this.value = next;
        this.updateLabel();
        this.report(SliderImpl.CHANGED, next, previous);
        this.validity.check();
        // While adjusting, the release commits instead — no event flood for a subscriber to react to.
        if (!this.adjusting) {
            this.commit();
        }
    }

    /**
     * Reports the value as committed if it differs from the last committed one.
     */
    private void commit() {
        final double previous = this.committed;
        if (previous != this.value) {
            this.committed = this.value;
            this.report(SliderImpl.COMMITTED, this.value, previous);
        }
    }

    private void updateLabel() {
        // A missing label function or a null result both yield an empty label, which paint skips;
        // the cached line is dropped only when the text actually changes.
        final String next = this.label == null ? "" : Objects.requireNonNullElse(this.label.apply(this.value), "");
        if (!next.equals(this.labelText)) {
            this.labelText = next;
            this.labelSpan = null;
        }
    }

    private double fraction() {
        // Lies in 0..1 because the value is always clamped into a non-empty range.
        return (this.value - this.min) / (this.max - this.min);
    }

    /**
     * Maps a pointer position to a value so the thumb centre follows it; with width 150, travel is
     * 142, and x = 75 gives (75 - 4) / 142 = 0.5. Fractions outside 0..1 are clamped later by
     * normalize, and a track no wider than the thumb maps to min.
     */
    private void setFromPointer(final float x, final float y) {
        final Rect bounds = this.bounds();
        final double fraction;
        if (this.orientation == Orientation.HORIZONTAL) {
            final float travel = bounds.width() - SliderImpl.THUMB_WIDTH;
            final double along = this.isRightToLeft() ? (double) bounds.right() - x : (double) x - bounds.x();
            fraction = travel > 0f ? (along - SliderImpl.THUMB_WIDTH * 0.5d) / travel : 0d;
        } else {
            final float travel = bounds.height() - SliderImpl.THUMB_WIDTH;
            // Vertical sliders measure from the bottom edge upward, so the top end is max.
            fraction = travel > 0f ? ((double) bounds.bottom() - y - SliderImpl.THUMB_WIDTH * 0.5d) / travel : 0d;
        }
        this.change(this.min + fraction * (this.max - this.min));
    }

    /**
     * The single path from user input to the model: requests a change to the normalized value, which is
     * set only once the request is accepted.
     */
    private void change(final double requested) {
        // Nothing is requested when input would not move the value. The callback ignores null or
        // NaN and passes the result through setValue, which re-normalizes it, so an accepted value
        // still ends within range and on the grid.
        final double normalized = this.normalize(requested);
        if (normalized != this.value) {
            this.request(SliderImpl.CHANGE, normalized, value -> {
                if (value != null && !value.isNaN()) this.setValue(value);
            });
        }
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return SliderImpl.REQUIRED;
    }

    // region Validation

    public Validation validation() {
        return this.validity.validation();
    }

    @Override
    public Slider setValidation(final Validation validation) {
        this.validity.set(validation);
        return this;
    }

    @Override
    public Slider setValidator(final Function<? super Slider, Validation> validator) {
        this.validity.setValidator(validator == null ? null : () -> validator.apply(this));
        return this;
    }

    @Override
    public void setConversionError(final Text message) {
        this.validity.setConversionError(message);
    }

    private void validated(final Validation validation, final Validation previous) {
        this.report(SliderImpl.VALIDATED, validation, previous);
    }

    // endregion

    // region Event

    @Override
    protected void onApplyTheme(final Theme theme) {
        // Variant paints fall back to their base: the focused and disabled track to the track, the
        // hovered and disabled thumb to the thumb, ticks to the thumb and minor ticks to ticks. A
        // negative key travel is clamped to 0, and the label line is dropped so the new styles
        // apply at the next paint.
        this.validity.applyTheme(theme, "slider.invalid");
        this.track = theme.paintOr("slider.track", Paint.NONE);
        this.trackFocused = theme.paintOr("slider.track.focused", this.track);
        this.trackDisabled = theme.paintOr("slider.track.disabled", this.track);
        this.thumb = theme.paintOr("slider.thumb", Paint.NONE);
        this.thumbHovered = theme.paintOr("slider.thumb.hovered", this.thumb);
        this.thumbDisabled = theme.paintOr("slider.thumb.disabled", this.thumb);
        this.textStyle = theme.textStyleOr("slider.text", TextStyle.DEFAULT);
        this.disabledTextStyle = theme.textStyleOr("slider.text.disabled", this.textStyle);
        this.padding = theme.insetsOr("slider.padding", Insets.NONE);
        this.keyTravel = Math.max(0f, theme.metricOr("slider.key.travel", 0f));
        this.tick = theme.paintOr("slider.tick", this.thumb);
        this.minorTick = theme.paintOr("slider.tick.minor", this.tick);
        this.caption.applyTheme(theme, "slider.padding", "slider.text.scroll", "slider.text.scroll.minimum");
        this.labelSpan = null;
    }

    /**
     * The available space is ignored, and a vertical slider swaps width and height.
     */
    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        // A fixed preferred size, swapped for a vertical slider.
        return this.orientation == Orientation.HORIZONTAL
                ? new Size(SliderImpl.DEFAULT_WIDTH, SliderImpl.DEFAULT_HEIGHT)
                : new Size(SliderImpl.DEFAULT_HEIGHT, SliderImpl.DEFAULT_WIDTH);
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        final boolean enabled = this.isEnabled();
        // Disabled takes priority; otherwise validity supplies the track face from the focused or
        // plain track.
        final var trackFace = !enabled ? this.trackDisabled : this.validity.face(this.isFocusVisible() ? this.trackFocused : this.track);
        trackFace.paint(painter, bounds);
        if (enabled) {
            this.validity.paintOutline(painter, bounds);
        }
        final Paint thumbFace;
        if (!enabled) {
            thumbFace = this.thumbDisabled;
        } else {
            // The hovered face also marks visible focus and a press.
            thumbFace = this.isHovered() || this.isFocusVisible() || this.isPressed() ? this.thumbHovered : this.thumb;
        }
        if (this.orientation == Orientation.HORIZONTAL) {
            final float travel = Math.max(0f, bounds.width() - SliderImpl.THUMB_WIDTH);
            // Inverse of setFromPointer: with width 150 and fraction 0.5, along is 71 and the
            // thumb spans 71 to 79, centred at 75. The width is capped so a narrow slider keeps
            // its thumb inside its bounds.
            final float along = (float) (this.fraction() * travel);
            final float width = Math.min(SliderImpl.THUMB_WIDTH, bounds.width());
            // Mirrored, the value grows leftward from the right edge.
            this.thumbRect = Rects.reuse(this.thumbRect, this.isRightToLeft()
                            ? bounds.right() - width - along : bounds.x() + along,
                    bounds.y(), width, bounds.height());
        } else {
            final float length = Math.min(SliderImpl.THUMB_WIDTH, bounds.height());
            final float travel = Math.max(0f, bounds.height() - SliderImpl.THUMB_WIDTH);
            this.thumbRect = Rects.reuse(this.thumbRect, bounds.x(),
                    bounds.bottom() - length - (float) (this.fraction() * travel), bounds.width(), length);
        }
        // Ticks are painted before the thumb so the thumb covers them.
        this.paintTicks(painter, bounds);
        thumbFace.paint(painter, this.thumbRect);
        if (!this.labelText.isEmpty()) {
            // Both styled lines and the height are built together once per new label text or
            // theme.
            if (this.labelSpan == null) {
                final var textMetrics = this.environment().text();
                this.labelSpan = TextLine.of(Text.of(this.labelText), this.textStyle, textMetrics);
                this.disabledLabelSpan = TextLine.of(Text.of(this.labelText), this.disabledTextStyle, textMetrics);
                this.labelHeight = textMetrics.lineHeight(this.textStyle);
            }
            final var padding = this.padding;
            final var span = enabled ? this.labelSpan : this.disabledLabelSpan;
            // The label is centred within the padded height: height 20, no padding and line height
            // 14 put its top at y + 3. When the caption reports that it is still scrolling,
            // another frame is requested.
            if (this.caption.draw(painter, span, bounds, padding,
                    bounds.y() + padding.top() + (bounds.height() - padding.vertical() - this.labelHeight) * 0.5f,
                    this.environment().millis())) {
                this.repaintNextFrame();
            }
        }
    }

    /**
     * Paints the minor and then the major ticks, re-placing them when the bounds, the direction, or the
     * tick settings have changed.
     */
    private void paintTicks(final Painter painter, final Rect bounds) {
        // Without major ticks, the cache is left untouched and nothing is drawn.
        if (this.majorTicks <= 0d) {
            return;
        }
        // Bounds are compared with equals, so any move or resize re-places the ticks.
        if (this.ticksStale || !bounds.equals(this.tickBounds)
                || this.isRightToLeft() != this.ticksRightToLeft) {
            this.placeTicks(bounds);
        }
        // Minor ticks go first so major ticks overlap them.
        for (int i = 0; i < this.minorTickRects.size(); i++) {
            this.minorTick.paint(painter, this.minorTickRects.get(i));
        }
        for (int i = 0; i < this.tickRects.size(); i++) {
            this.tick.paint(painter, this.tickRects.get(i));
        }
    }

    /**
     * Computes the tick rects along the bottom (horizontal) or left (vertical) edge, one per node, with
     * major ticks longer than minor ones. Minor ticks are dropped when too close together, and no ticks
     * are placed when the major ticks are too close together.
     */
    private void placeTicks(final Rect bounds) {
        // The placement state is recorded before the early returns below, so a too-dense layout is
        // not recomputed on every paint.
        this.tickBounds = bounds;
        this.ticksStale = false;
        final boolean mirrored = this.isRightToLeft();
        this.ticksRightToLeft = mirrored;
        this.tickRects.clear();
        this.minorTickRects.clear();
        final boolean horizontal = this.orientation == Orientation.HORIZONTAL;
        final float travel = Math.max(0f, (horizontal ? bounds.width() : bounds.height()) - SliderImpl.THUMB_WIDTH);
        final double range = this.max - this.min;
        final double spacing = this.tickSpacing();
        // Minor ticks are kept only when their pixel gap reaches MIN_TICK_GAP.
        final boolean minors = this.minorTicks > 0
                && spacing / range * travel >= SliderImpl.MIN_TICK_GAP;
        // For example, range 0..100 with major 1 and travel 142 gives 1.42 pixels, so no ticks are
        // placed at all.
        if (this.majorTicks / range * travel < SliderImpl.MIN_TICK_GAP) {
            return;
        }
        // The small epsilon keeps a node lying exactly on the end from being lost to rounding.
        final long count = (long) Math.floor(range / spacing + 1e-9);
        for (long k = 0L; k <= count; k++) {
            // Every (minorTicks + 1)th node is major; with 4 minors, k = 0, 5 and 10 are major.
            final boolean major = k % (this.minorTicks + 1) == 0L;
            if (!major && !minors) {
                continue;
            }
            // Offset by half the thumb so each tick lines up with the thumb's centre at that node.
            final float along = SliderImpl.THUMB_WIDTH * 0.5f + (float) (k * spacing / range * travel);
            // Major ticks are 4 pixels long, minor ones 2, both 1 pixel thick.
            final float length = major ? 4f : 2f;
            final var mark = horizontal
                    // Mirrored, the position is reflected across the bounds.
                    ? new Rect(mirrored
                            ? bounds.x() + bounds.right() - (float) Math.floor(bounds.x() + along) - 1f
                            : (float) Math.floor(bounds.x() + along),
                            bounds.bottom() - length, 1f, length)
                    // Vertical: the value grows upward from the bottom.
                    : new Rect(bounds.x(), (float) Math.floor(bounds.bottom() - along),
                            length, 1f);
            (major ? this.tickRects : this.minorTickRects).add(mark);
        }
    }

    @Override
    protected void onPointerPress(final PointerButtonEvent event) {
        if (event.button() == MouseButton.LEFT && this.isEnabled()) {
            // Adjusting is set before the pointer moves the value, so that change reports CHANGED
            // without committing.
            this.adjusting = true;
            this.setFromPointer(event.x(), event.y());
            event.consume();
        }
    }

    @Override
    protected void onPointerRelease(final PointerButtonEvent event) {
        if (event.button() == MouseButton.LEFT) {
            // Release does not check enabled, so a slider disabled mid-drag still ends its
            // adjustment; endAdjusting does nothing if none is active.
            this.endAdjusting();
        }
    }

    @Override
    protected void onDetached() {
        // Detaching mid-adjust commits the value reached so far.
        this.endAdjusting();
    }

    /**
     * Commits only a value that differs from the last committed one, so a press and release that
     * leave the value unchanged fire no COMMITTED.
     */
    private void endAdjusting() {
        if (this.adjusting) {
            this.adjusting = false;
            this.commit();
        }
    }

    @Override
    protected void onDragStart(final DragEvent event) {
        // Consumed without moving the value; the press has already positioned the thumb.
        if (event.button() == MouseButton.LEFT) {
            event.consume();
        }
    }

    @Override
    protected void onDrag(final DragEvent event) {
        // Each drag step goes through change like a press, so snapping and requests apply
        // throughout; a disabled slider ignores drags.
        if (event.button() == MouseButton.LEFT && this.isEnabled()) {
            this.setFromPointer(event.x(), event.y());
            event.consume();
        }
    }

    @Override
    protected void onDragEnd(final DragEvent event) {
        if (event.button() == MouseButton.LEFT) {
            event.consume();
        }
    }

    @Override
    protected void onKey(final KeyEvent event) {
        // Only key-down actions on an enabled slider move the value.
        if (!event.action().isDown() || !this.isEnabled()) return;
        final double keyStep = this.keyStep();
        // Horizontal keys pass through Flow.key with the right-to-left flag; vertical sliders use
        // the raw key.
        final var key = this.orientation == Orientation.HORIZONTAL
                ? Flow.key(event.key(), this.isRightToLeft()) : event.key();
        final double next = switch (key) {
            // Both axes share the cases: LEFT and DOWN decrease, RIGHT and UP increase, page keys
            // move ten key steps, and Home and End jump to the ends. NaN marks an unhandled key,
            // which is left unconsumed.
            case LEFT, DOWN -> this.value - keyStep;
            case RIGHT, UP -> this.value + keyStep;
            case PAGE_DOWN -> this.value - keyStep * SliderImpl.PAGE_STEPS;
            case PAGE_UP -> this.value + keyStep * SliderImpl.PAGE_STEPS;
            case HOME -> this.min;
            case END -> this.max;
            default -> Double.NaN;
        };
        if (!Double.isNaN(next)) {
            // Keys go through change, so an overshoot past either end is clamped and the request
            // must be accepted.
            this.change(next);
            event.consume();
        }
    }

    // endregion

    @Override
    protected Object snapshotState() {
        // Only value, range and step are captured; ticks, snapping, orientation and label are not.
        return new Slider.State(this.value, this.min, this.max, this.step);
    }

}
