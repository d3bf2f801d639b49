/*
 * A numeric spin field: it wraps a text box whose typed text is filtered by a pattern built from
 * the locale's digits, sign and separator, and it keeps a double value clamped to [min, max] and
 * rounded to the display precision. Typing (committed on submit or focus loss), button presses
 * with hold-repeat, the scroll wheel and arrow keys all go through commit or stepBy to change,
 * which asks listeners through CHANGE before setValue stores the answer. Programmatic setters call
 * setValue directly. Layout gives the field everything but a 12-unit strip on the right, split
 * into up and down halves that both painting and pointer presses use. The locale's number format
 * is checked again on every measure.
 */
package org.renvebex.strata.core.control.field;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.control.field.Spinner;
import org.renvebex.strata.api.control.field.TextBox;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.event.input.ScrollEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.input.ScrollKind;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.control.Validity;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.state.ConversionTarget;
import org.renvebex.strata.core.text.Numbers;

public final class SpinnerImpl extends BuiltInComposite<Spinner> implements Spinner, ConversionTarget {

    /**
     * Units per step for precise scrolling: scrollY is multiplied by 10, and every 10 accumulated
     * units make one step, so a total scrollY of 1.0 is one step.
     */
    public static final float PRECISE_SCROLL_STEP = 10;

    /**
     * The callback reports VALIDATED through validated whenever the validation outcome changes.
     */
    private final Validity validity = new Validity(this.node(), this::validated);
    private final TextBoxImpl field;

    /**
     * With the defaults below, the value starts at 0 in the range 0 to 100, with step 1 and no
     * decimals.
     */
    private double value;
    private double min;
    private double max = 100;
    private double step = 1;
    private int decimals;
    /**
     * Rebuilt by updatePattern whenever min, decimals or the locale change, since the sign and
     * fraction parts depend on them.
     */
    private Pattern accepted;
    private Numbers numbers;
    /**
     * The last pointer y, read only when painting to pick the hovered button half.
     */
    private float pointerY;
    /**
     * Precise-scroll remainder carried between events, always less than one step in size after
     * onScroll.
     */
    private float preciseScroll;

    /**
     * Set in arrange; zero-sized until the first layout.
     */
    private Rect buttons = Rect.ZERO;
    private Rect upButton = Rect.ZERO;
    private Rect downButton = Rect.ZERO;
    private Paint button = Paint.NONE;
    private Paint buttonHovered = Paint.NONE;
    private Paint buttonDisabled = Paint.NONE;
    private int arrowColor;
    private int arrowDisabledColor;

    public SpinnerImpl(final ComponentFactoryImpl factory) {
        super(factory);
        this.field = new TextBoxImpl(factory);
        this.field.setAnchor(Anchor.FILL);
        // Matched with matches(), so the whole text must fit the pattern; text that does not fit
        // is answered with null.
        this.field.setInternalFilter(text -> this.accepted.matcher(text).matches() ? text : null);
        // Submit and focus loss both commit as user edits, so typed numbers pass through CHANGE.
        this.field.onEvent(TextBox.SUBMITTED, e -> this.commit(true));
        this.field.onEvent(Focusable.FOCUS_LOST, e -> this.commit(true));
        this.setFocusDelegate(this.field);
        this.addChild(this.field);
        // Order matters: updatePattern reads numbers, and show sets text that the filter checks
        // against accepted.
        this.numbers = Numbers.current();
        this.updatePattern();
        this.show();
        this.setCursor(CursorKind.HAND);
    }

    public double value() {
        return this.value;
    }

    @Override
    public Spinner setValue(final double value) {
        // Infinities are allowed here because fit clamps them to the finite bounds.
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("Value must not be NaN");
        }
        final double next = this.fit(value);
        final double previous = this.value;

        this.value = next;
        // The text is reformatted even when the value is unchanged, replacing whatever the user
        // typed with the canonical form.
        this.show();

        // Only a real change reports CHANGED, with the new and old value, and rechecks validity.
        if (next != previous) {
            this.report(CHANGED, next, previous);
            this.validity.check();
        }
        return this;
    }

    public double min() {
        return this.min;
    }

    public double max() {
        return this.max;
    }

    @Override
    public Spinner setRange(final double min, final double max) {
        // min equal to max is allowed and pins the value.
        if (!Double.isFinite(min) || !Double.isFinite(max) || min > max) {
            throw new IllegalArgumentException("Range must be finite with min <= max: " + min + " to " + max);
        }
        this.min = min;
        this.max = max;
        this.updatePattern();
        // Re-fits the current value, so narrowing the range can clamp it and report CHANGED.
        return this.setValue(this.value);
    }

    public double step() {
        return this.step;
    }

    @Override
    public Spinner setStep(final double step) {
        // The negated comparison also rejects NaN.
        if (!(step > 0) || Double.isInfinite(step)) {
            throw new IllegalArgumentException("Step must be finite and greater than 0: " + step);
        }
        this.step = step;
        return this;
    }

    public int decimals() {
        return this.decimals;
    }

    public Spinner setDecimals(final int decimals) {
        if (decimals < 0 || decimals > 9) {
            throw new IllegalArgumentException("Decimals must be from 0 to 9: " + decimals);
        }
        this.decimals = decimals;
        this.updatePattern();
        // Re-rounds the current value to the new precision, e.g. 1.25 with decimals 1 becomes 1.3.
        return this.setValue(this.value);
    }

    public HorizontalAlignment textAlignment() {
        return this.field.textAlignment();
    }

    public Spinner setTextAlignment(final HorizontalAlignment alignment) {
        this.field.setTextAlignment(alignment);
        return this;
    }

    public void increment() {
        if (this.isEnabled()) {
            // Pending typed text is taken first as a programmatic value, so the step starts from
            // what is displayed; neither part goes through CHANGE.
            this.commit(false);
            this.setValue(this.stepped(1));
        }
    }

    public void decrement() {
        if (this.isEnabled()) {
            this.commit(false);
            this.setValue(this.stepped(-1));
        }
    }

    /**
     * A step normally, but always a movement when the value can still move: plain stepping
     * may be {@linkplain #fit rounded} away when the step is smaller than the display precision.
     */
    private double stepped(final int steps) {
        // Example: value 1.00, step 0.001, decimals 2: fit(1.001) gives 1.00, equal to value, so
        // unit becomes 0.01 and the result is 1.01. At a bound the nudge is clamped back, so
        // nothing moves.
        final double target = this.fit(this.value + this.step * steps);
        if (target == this.value && steps != 0) {
            // decimals 2 gives 0.01; decimals 0 gives 1.
            final double unit = BigDecimal.ONE.movePointLeft(this.decimals).doubleValue();
            return this.fit(this.value + (steps > 0 ? unit : -unit));
        }
        return target;
    }

    /**
     * Moves by {@code steps} increments for buttons, keys and the scroll wheel, as a user edit.
     * Always a movement while the value can still move: a step that rounds to no visible change
     * (0.001 over two decimals) nudges by one {@linkplain #decimals display precision unit} instead.
     */
    private void stepBy(final int steps) {
        if (this.isEnabled()) {
            // Typed text is committed as a user edit before the step is computed from the stored
            // value.
            this.commit(true);
            this.change(this.stepped(steps));
        }
    }

    /**
     * Requests a new value from user interaction through {@link #CHANGE}. A null or NaN answer
     * leaves the value as it was.
     */
    private void change(final double requested) {
        // An unchanged fitted value makes no request at all.
        final double fitted = this.fit(requested);
        if (fitted != this.value) {
            this.request(CHANGE, fitted, kept -> {
                if (kept != null && !kept.isNaN()) {
                    this.setValue(kept);
                }
            });
        }
        // The field is redrawn from the stored value afterwards, dropping text that was not
        // accepted.
        this.show();
    }

    /**
     * Clamps into the range, rounds to the display precision and clamps again, since rounding
     * may carry the value past a bound.
     */
    private double fit(final double value) {
        // BigDecimal.valueOf uses the shortest decimal string of the double, so 2.675 rounds
        // HALF_UP to 2.68 rather than by its binary expansion.
        final double clamped = Math.max(this.min, Math.min(this.max, value));
        final double rounded = BigDecimal.valueOf(clamped).setScale(this.decimals, RoundingMode.HALF_UP).doubleValue();
        // Example: max 0.996, decimals 2: 0.996 rounds to 1.00, above max, so this clamp returns
        // 0.996 unchanged.
        return Math.max(this.min, Math.min(this.max, rounded));
    }

    private String format(final double value) {
        return this.numbers.format(value, this.decimals);
    }

    private void show() {
        this.field.setText(this.format(this.value));
    }

    /**
     * Parses the field text. Unparsable text reverts to the current value; parsable text
     * becomes the new current value, requested through {@link #CHANGE} on user edits.
     */
    private void commit(final boolean user) {
        final BigDecimal number = this.numbers.parse(this.field.text(), false);
        // Unparsable text just restores the display of the current value.
        if (number == null) {
            this.show();
        } else {
            final double parsed = number.doubleValue();
            if (user) {
                this.change(parsed);
            } else {
                this.setValue(parsed);
            }
        }
    }

    /**
     * The set of texts the field accepts: a minus sign when the range allows negatives, digits,
     * and at most {@code decimals} fraction digits, matched with {@code Matcher.matches()}.
     */
    private void updatePattern() {
        // Accepts ASCII digits plus the locale's ten consecutive digits starting at its zero;
        // every locale character is written as an escape so regex metacharacters in it stay
        // literal.
        final String digit = "[0-9" + escaped(numbers.zero()) + "-" + escaped((char) (numbers.zero() + 9)) + "]";
        // The sign is optional and offered only when the range reaches below zero: hyphen, U+2212
        // or the locale's minus.
        final String sign = this.min < 0 ? "[-\\x{2212}" + escaped(numbers.minus()) + "]?" : "";
        final String fraction = this.decimals > 0
            ? "([." + escaped(numbers.separator()) + "]" + digit + "{0," + this.decimals + "})?"
            : "";
        // Example: min 0, decimals 2 gives digits, then optionally a separator and up to two
        // digits, so an empty text, "12." and "3.45" all match.
        this.accepted = Pattern.compile(sign + digit + "*" + fraction);
    }

    private static String escaped(final char c) {
        return "\\x{" + Integer.toHexString(c) + "}";
    }

    public Validation validation() {
        return this.validity.validation();
    }

    @Override
    public Spinner setValidation(final Validation validation) {
        this.validity.set(validation);
        return this;
    }

    @Override
    public Spinner setValidator(final Function<? super Spinner, Validation> validator) {
        // A null validator clears it; otherwise the function is bound to this spinner.
        this.validity.setValidator(validator == null ? null : () -> validator.apply(this));
        return this;
    }

    @Override
    public void setConversionError(final Text message) {
        this.validity.setConversionError(message);
    }

    private void validated(final Validation validation, final Validation previous) {
        this.report(VALIDATED, validation, previous);
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.validity.applyTheme(theme, null);
        // Each paint falls back from the spinner key to the general button key, then to nothing or
        // the normal button paint.
        this.button = theme.paintOr("spinner.button", theme.paintOr("button.normal", Paint.NONE));
        this.buttonHovered = theme.paintOr("spinner.button.hovered", theme.paintOr("button.hovered", this.button));
        this.buttonDisabled = theme.paintOr("spinner.button.disabled", theme.paintOr("button.disabled", this.button));
        final TextStyle text = theme.textStyleOr("button.text", TextStyle.DEFAULT);
        this.arrowColor = text.color();
        this.arrowDisabledColor = theme.textStyleOr("button.text.disabled", text).color();
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        final Numbers current = Numbers.current();
        // Locale changes are noticed here, at measure time, rebuilding the parser, pattern and
        // displayed text.
        if (!current.locale().equals(this.numbers.locale())) {
            this.numbers = current;
            this.updatePattern();
            this.show();
        }
        // The field is measured 12 units narrower to leave room for the buttons; the spinner then
        // asks for a fixed width of 60 and the field's height.
        final Size fieldSize = context.measure(this.field, Math.max(0, availableWidth - 12), availableHeight);
        return new Size(60, fieldSize.height());
    }

    @Override
    protected void arrange(final ArrangeContext context, final Rect bounds) {
        final float fieldWidth = Math.max(0, bounds.width() - 12);
        context.arrange(this.field, new Rect(bounds.x(), bounds.y(), fieldWidth, bounds.height()));

        this.buttons = this.flow(new Rect(bounds.x() + fieldWidth, bounds.y(), bounds.width() - fieldWidth, bounds.height()));
        // Floored, so an odd height gives the extra unit to the down half: 21 splits into 10 and
        // 11.
        final float half = (float) Math.floor(this.buttons.height() * 0.5f);
        this.upButton = new Rect(this.buttons.x(), this.buttons.y(), this.buttons.width(), half);
        this.downButton = new Rect(this.buttons.x(), this.buttons.y() + half, this.buttons.width(), this.buttons.height() - half);
    }

    @Override
    protected void onEnabledChanged() {
        this.field.setEnabled(this.isEnabled());
    }

    @Override
    protected float baseline() {
        return this.nodeOf(this.field).baseline();
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        // Each arrow looks disabled once the value sits at the bound it moves toward.
        this.paintButton(painter, this.upButton, this.value < this.max, true);
        this.paintButton(painter, this.downButton, this.value > this.min, false);
    }

    @Override
    protected void paintOverChildren(final Painter painter, final Rect bounds) {
        if (this.isEnabled()) {
            this.validity.paintOutline(painter, bounds);
        }
    }

    private void paintButton(final Painter painter, final Rect rect, final boolean usable, final boolean upward) {
        final boolean enabled = usable && this.isEnabled();
        final Paint face;
        if (!enabled) {
            face = this.buttonDisabled;
        } else {
            // The x test is passed the rectangle's own left edge, so only pointerY decides which
            // half is hovered.
            face = this.isHovered() && rect.contains(rect.x(), this.pointerY) ? this.buttonHovered : this.button;
        }
        face.paint(painter, rect);

        // Centers a 7 by 4 arrow on whole units: width 12 gives an x offset of floor(2.5) = 2.
        final float x = rect.x() + (float) Math.floor((rect.width() - 7.0f) * 0.5f);
        final float y = rect.y() + (float) Math.floor((rect.height() - 4.0f) * 0.5f);
        final int color = enabled ? this.arrowColor : this.arrowDisabledColor;
        if (upward) {
            Rings.up(painter, color, x, y);
        } else {
            Rings.down(painter, color, x, y);
        }
    }

    @Override
    protected void onPointerMove(final PointerEvent event) {
        this.pointerY = event.y();
    }

    @Override
    protected void onPointerPress(final PointerButtonEvent event) {
        this.pointerY = event.y();
        if (event.button() == MouseButton.LEFT && this.buttons.contains(event.x(), event.y())) {
            // The split uses the same floor as arrange, so the upper half steps up and the lower
            // half steps down.
            final int direction = event.y() < this.buttons.y() + (float) Math.floor(this.buttons.height() * 0.5f) ? 1 : -1;
            this.stepBy(direction);
            if (this.hostRoot() != null && this.isEnabled()) {
                // After the immediate step, the host repeats it while the button is held; release
                // stops it.
                this.hostRoot().startHoldRepeat(this.node(), () -> this.stepBy(direction));
            }
            event.consume();
        }
    }

    @Override
    protected void onPointerRelease(final PointerButtonEvent event) {
        // Any left release stops repeating, wherever the pointer is.
        if (event.button() == MouseButton.LEFT && this.hostRoot() != null) {
            this.hostRoot().stopHoldRepeat(this.node());
        }
    }

    @Override
    protected void onScroll(final ScrollEvent event) {
        // Disabled spinners and purely horizontal scrolls leave the event unconsumed for
        // ancestors.
        if (!this.isEnabled() || event.scrollY() == 0) {
            return;
        }

        event.consume();
        // Line-based scrolling moves one step per event by sign and drops any precise remainder.
        if (event.kind() != ScrollKind.PRECISE) {
            this.preciseScroll = 0;
            this.stepBy(event.scrollY() > 0 ? 1 : -1);
            return;
        }

        // Precise scrolling arrives in small fractions; sub-step movement accumulates until it
        // makes up whole steps.
        final float units = event.scrollY() * PRECISE_SCROLL_STEP;
        // Reversing direction discards the remainder so a partial step never cancels the new
        // direction.
        if (Math.signum(units) != Math.signum(this.preciseScroll)) {
            this.preciseScroll = 0;
        }
        this.preciseScroll += units;
        // The cast truncates toward zero: four events of 0.25 give 10 units and one step; -25
        // units give -2 steps and leave -5.
        final int steps = (int) (this.preciseScroll / PRECISE_SCROLL_STEP);
        if (steps != 0) {
            this.preciseScroll -= steps * PRECISE_SCROLL_STEP;
            this.stepBy(steps);
        }
    }

    @Override
    protected void onKey(final KeyEvent event) {
        // Only presses aimed at the inner field without Control or Alt are handled, leaving
        // shortcuts to others.
        if (event.target() != this.field || !event.action().isDown() || !this.isEnabled()
            || event.modifiers().control() || event.modifiers().alt()) {
            return;
        }
        final int steps = switch (event.key()) {
            case UP -> 1;
            case DOWN -> -1;
            // Page keys move ten steps at once.
            case PAGE_UP -> 10;
            case PAGE_DOWN -> -10;
            default -> 0;
        };
        if (steps != 0) {
            this.stepBy(steps);
            event.consume();
        }
    }

    @Override
    protected Object snapshotState() {
        // Captures the value and its configuration only, not the typed text or pointer state.
        return new State(this.value, this.min, this.max, this.step, this.decimals);
    }

}
