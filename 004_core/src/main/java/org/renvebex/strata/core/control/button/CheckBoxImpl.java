/*
 * A check box that holds a CheckState, validates it through Validity, and lays out and paints a
 * themed box beside a caption using BoxCaption. Pointer input, keys and mnemonics call userToggle,
 * which asks a CHANGE request and, when the checked-ness would flip, a TOGGLE request before
 * applying the answer through setState. setSelected, toggle and setState apply changes without
 * asking, and setState reports CHANGED, reports TOGGLED when checked-ness differs, and re-runs
 * validation. measure sizes the box from the caption height unless a fixed size was set, and paint
 * picks a face by enabled, checked and lit state, then draws the mark from squares cached until
 * the mark rectangle changes. Until onApplyTheme runs, every paint is Paint.NONE and both caption
 * styles are TextStyle.DEFAULT.
 */
package org.renvebex.strata.core.control.button;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.control.button.CheckBox;
import org.renvebex.strata.api.control.button.CheckState;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Activation;
import org.renvebex.strata.core.control.BoxCaption;
import org.renvebex.strata.core.control.Commands;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.control.Validity;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.MnemonicTarget;
import org.renvebex.strata.core.state.ConversionTarget;

/**
 * A toggle box with a caption: themed box, a check mark painted as small
 * squares, an optional mixed state, and validation.
 */
public final class CheckBoxImpl extends BuiltInComponent<CheckBox> implements CheckBox, ConversionTarget, MnemonicTarget {

    /** Gap between the painted box and the caption. */
    public static final float GAP = 4;
    /**
     * Example: a caption 13.4 high gives a box of round(21.4) = 21.
     */
    public static final float BOX_PADDING = 8; // added to the caption height to size the box

    // Required faces: normal, hover, checked and checked-hovered. The other
    // faces fall back (disabled to normal, checked-disabled to checked, the
    // disabled mark to the mark).
    private static final Set<String> REQUIRED = Set.of(
        "checkbox.normal", "checkbox.hovered",
        "checkbox.checked", "checkbox.checked.hovered");

    /**
     * Calls validated with the new and previous validation, which reports VALIDATED.
     */
    private final Validity validity;
    private Text text;
    private CheckState state;
    private boolean allowsMixed;
    private float fixedBoxSize;       // NaN: derive from the themed caption height
    // Themed faces: box normal/hovered, box checked/checked-hovered, box
    // disabled/checked-disabled, check mark + its disabled variant, the
    // mixed mark + its disabled variant (falls back to the check mark),
    // the focus ring, and the caption styles.
    private Paint normal, hoveredPaint, checkedPaint, checkedHovered,
        disabled, checkedDisabled, mark, markDisabled, mixedMark, mixedMarkDisabled, focusRing;
    private TextStyle textStyle, disabledTextStyle;

    // Box and caption layout.
    private final BoxCaption layout = new BoxCaption(GAP);
    /**
     * The box size found by the last measure; paint reads this field for the mark inset.
     */
    private float boxSize;
    // The mark area covers the middle 60% of the box, kept in a cached rectangle.
    private final RectCache markArea = new RectCache();
    // The check mark as stair-stepped squares, rebuilt when the mark area changes.
    private final List<Rect> checkSquares = new ArrayList<>();
    /**
     * Compared by reference, so drawCheck rebuilds the squares whenever a different Rect object
     * arrives, even one with equal coordinates.
     */
    private Rect checkArea;
    private final Rings.Ring ring = new Rings.Ring();

    private final Activation activation;
    private Command.Toggle command;

    public CheckBoxImpl(final ComponentFactoryImpl ui, final Text text) {
        super(ui);
        this.validity = new Validity(this.node(), this::validated);
        this.text = Objects.requireNonNull(text, "text");
        // NaN marks that no fixed size is set, so measure derives the box from the caption.
        this.fixedBoxSize = Float.NaN;
        this.normal = Paint.NONE;
        this.hoveredPaint = Paint.NONE;
        this.checkedPaint = Paint.NONE;
        this.checkedHovered = Paint.NONE;
        this.disabled = Paint.NONE;
        this.checkedDisabled = Paint.NONE;
        this.mark = Paint.NONE;
        this.markDisabled = Paint.NONE;
        this.mixedMark = Paint.NONE;
        this.mixedMarkDisabled = Paint.NONE;
        this.state = CheckState.UNCHECKED;
        this.focusRing = Paint.NONE;
        this.textStyle = TextStyle.DEFAULT;
        this.disabledTextStyle = TextStyle.DEFAULT;
        this.activation = Activation.leftButton(this::activatesOnPress, this::userToggle);
        this.setCursor(CursorKind.HAND);
    }

    public Text text() { return this.text; }

    @Override
    public CheckBox setText(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.invalidateLayout();
        return this;
    }

    public boolean isSelected() { return this.state.isChecked(); }

    @Override
    public CheckBox setSelected(final boolean checked) {
        // Both branches pass a two-valued state, so a MIXED box leaves the mixed state whichever
        // value is passed.
        return this.setState(checked ? CheckState.CHECKED : CheckState.UNCHECKED);
    }

    @Override
    public CheckBox toggle() {
        // Goes through setSelected directly, with no CHANGE or TOGGLE request; a disabled box is
        // left unchanged.
        if (this.isEnabled()) this.setSelected(!this.isSelected());
        return this;
    }

    public CheckState state() { return this.state; }

    public CheckBox setState(final CheckState state) {
        Objects.requireNonNull(state, "state");
        final CheckState previous = this.state;
        // Setting the current state again reports nothing and skips validation.
        if (previous != state) {
            this.state = state;
            // Example: UNCHECKED to CHECKED reports CHANGED with the new and old state, then
            // TOGGLED with true and false, and only then re-validates.
            this.report(CHANGED, state, previous);
            if (previous.isChecked() != state.isChecked())
                this.report(TOGGLED, state.isChecked(), previous.isChecked());
            this.validity.check();
        }
        return this;
    }

    public boolean allowsMixed() { return this.allowsMixed; }

    public CheckBox setAllowsMixed(final boolean allowsMixed) {
        // Only next() reads this flag; a box already MIXED stays MIXED when the flag is cleared.
        this.allowsMixed = allowsMixed;
        return this;
    }

    // Click cycle: unchecked <-> checked, or the three-state loop through the
    // mixed position when mixed is allowed.
    private CheckState next() {
        // Without mixed, any current state, MIXED included, moves to the opposite checked-ness.
        if (!this.allowsMixed) return this.state.isChecked() ? CheckState.UNCHECKED : CheckState.CHECKED;
        return switch (this.state) {
            case UNCHECKED -> CheckState.CHECKED;
            case CHECKED -> CheckState.MIXED;
            case MIXED -> CheckState.UNCHECKED;
        };
    }

    private void userToggle() {
        if (!this.isEnabled()) return;
        // The answer arrives through the callback; null means vetoed, and an answer equal to the
        // current state changes nothing.
        this.request(CHANGE, this.next(), wanted -> {
            if (wanted == null || wanted == this.state) return;
            // A change that keeps the checked-ness is applied directly; one
            // that flips it also needs an accepted TOGGLE request.
            if (wanted.isChecked() == this.isSelected()) { this.setState(wanted); return; }
            // Example: wanting CHECKED from UNCHECKED, a TOGGLE answer of false gives UNCHECKED,
            // which setState ignores as unchanged.
            this.request(TOGGLE, wanted.isChecked(), checked -> {
                if (checked == null) return; // vetoed
                // If the answered checked-ness differs from the wanted one, follow the answer.
                this.setState(checked == wanted.isChecked() ? wanted
                    : checked ? CheckState.CHECKED : CheckState.UNCHECKED);
            });
        });
    }

    /**
     * Returns the fixed size when set; otherwise the size found by the last measure, which is zero
     * before any measure.
     */
    public float boxSize() { return Float.isNaN(this.fixedBoxSize) ? this.boxSize : this.fixedBoxSize; }

    public CheckBox setBoxSize(final float size) {
        // NaN passes this check, so setBoxSize(Float.NaN) returns to sizing from the caption; zero
        // is allowed.
        if (size < 0 || Float.isInfinite(size))
            throw new IllegalArgumentException("Box size must be finite and not negative: " + size);
        this.fixedBoxSize = size;
        this.invalidateLayout();
        return this;
    }

    @Override
    protected Set<String> requiredStyleKeys() { return REQUIRED; }

    public Validation validation() { return this.validity.validation(); }

    @Override
    public CheckBox setValidation(final Validation validation) {
        this.validity.set(validation);
        return this;
    }

    @Override
    public CheckBox setValidator(final Function<? super CheckBox, Validation> validator) {
        // A null validator is passed on as null; otherwise the function is wrapped so it receives
        // this check box.
        this.validity.setValidator(validator == null ? null : () -> validator.apply(this));
        return this;
    }

    @Override
    public void setConversionError(final Text message) { this.validity.setConversionError(message); }

    private void validated(final Validation next, final Validation previous) {
        this.report(VALIDATED, next, previous);
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        // The order of assignments matters: each fallback reads a field assigned above it, such as
        // hovered falling back to normal.
        this.validity.applyTheme(theme, "checkbox.invalid");
        this.normal = theme.paintOr("checkbox.normal", Paint.NONE);
        this.hoveredPaint = theme.paintOr("checkbox.hovered", this.normal);
        this.checkedPaint = theme.paintOr("checkbox.checked", this.normal);
        this.checkedHovered = theme.paintOr("checkbox.checked.hovered", this.checkedPaint);
        this.disabled = theme.paintOr("checkbox.disabled", this.normal);
        this.checkedDisabled = theme.paintOr("checkbox.checked.disabled", this.checkedPaint);
        this.mark = theme.paintOr("checkbox.mark", Paint.NONE);
        this.markDisabled = theme.paintOr("checkbox.mark.disabled", this.mark);
        // The mixed mark falls back to the check mark, and its disabled form
        // to the disabled check mark.
        this.mixedMark = theme.paintOr("checkbox.mark.mixed", this.mark);
        // Order of lookup: the explicit mixed disabled key, then the explicit mark.disabled key,
        // then the mixed mark. markDisabled is not used here because it may hold only the plain
        // mark, which would skip a themed mixed mark.
        this.mixedMarkDisabled = theme.paintOr("checkbox.mark.mixed.disabled",
            theme.paint("checkbox.mark.disabled").orElse(this.mixedMark));
        this.focusRing = theme.paintOr("checkbox.focus", Paint.NONE);
        this.textStyle = theme.textStyleOr("checkbox.text", TextStyle.DEFAULT);
        this.disabledTextStyle = theme.textStyleOr("checkbox.text.disabled", this.textStyle);
    }

    @Override
    protected Size measureMinimum(final MeasureContext context) {
        return this.measure(context, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        // The caption is measured with both the normal and disabled styles, and the returned
        // height drives the box size.
        final float captionHeight = this.layout.measureCaption(this.text, this.textStyle, this.disabledTextStyle, context.text());
        // Stored so that paint and boxSize() see the size used for this layout.
        this.boxSize = Float.isNaN(this.fixedBoxSize) ? defaultBoxSize(captionHeight) : this.fixedBoxSize;
        return this.layout.size(this.boxSize, this.boxSize);
    }

    /**
     * Example: a caption 12.6 high gives round(20.6) = 21.
     */
    static float defaultBoxSize(final float captionHeight) {
        // Caption height plus padding, rounded to a whole pixel.
        return Math.round(captionHeight + BOX_PADDING);
    }

    @Override
    protected float baseline() { return this.layout.baseline(this.desiredHeight()); }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        final boolean rightToLeft = this.isRightToLeft();
        // BoxCaption places the box within the bounds and is told the text direction.
        final Rect box = this.layout.box(bounds, rightToLeft);
        final boolean enabled = this.isEnabled();
        // Keyboard focus lights the box like hovering does.
        final boolean lit = this.isHovered() || this.isFocusVisible();
        final boolean checked = this.state.isChecked();
        final Paint face;
        // Disabled faces ignore validation and the lit state.
        if (!enabled) face = checked ? this.checkedDisabled : this.disabled;
        else if (checked) face = this.validity.face(lit ? this.checkedHovered : this.checkedPaint);
        else face = this.validity.face(lit ? this.hoveredPaint : this.normal);
        face.paint(painter, box);
        // The validation outline is drawn only on an enabled box.
        if (enabled) this.validity.paintOutline(painter, box);

        // The mark fills the box inset by 20% on each side.
        final float inset = Math.round(this.boxSize * 0.2f);
        // Example: boxSize 21 gives an inset of round(4.2) = 4, so a 21 by 21 box has a 13 by 13
        // mark area.
        final Rect inner = this.markArea.at(box.x() + inset, box.y() + inset,
            box.width() - inset * 2.0f, box.height() - inset * 2.0f);
        // A checked state draws the squared check; MIXED fills the mark area with the mixed paint;
        // any other state draws no mark.
        if (checked) this.drawCheck(painter, enabled ? this.mark : this.markDisabled, inner);
        else if (this.state == CheckState.MIXED)
            (enabled ? this.mixedMark : this.mixedMarkDisabled).paint(painter, inner);

        // A ring is drawn only when focus is visible and the theme gives a focus paint.
        if (this.isFocusVisible() && this.focusRing != Paint.NONE)
            this.ring.paint(painter, this.focusRing, box);

        // Mnemonic marking is on only while a host root exists and shows mnemonics.
        this.layout.paintCaption(painter, bounds, enabled, this.hostRoot() != null && this.hostRoot().showsMnemonics(), rightToLeft);
    }

    // Paints the check mark as stair-stepped squares fitted to the inner rect;
    // the squares are rebuilt only when a different rect is passed in.
    private void drawCheck(final Painter painter, final Paint paint, final Rect area) {
        // With no paint the squares are neither built nor cached, and checkArea keeps its old
        // value.
        if (paint == Paint.NONE) return;
        if (area != this.checkArea) {
            this.checkArea = area;
            this.checkSquares.clear();
            final float size = Math.min(area.width(), area.height());
            // Example: a 13 by 13 area with boxSize 21 gives stroke round(2.625) = 3 and span 10,
            // so the corner sits at (x + 3.75, y + 10); the first stroke starts at (x, y + 5) and
            // the second ends at (x + 10, y).
            final float stroke = Math.max(1, Math.round(this.boxSize / 8.0f));
            // Two strokes meeting at the bottom corner, each walked as squares
            // of the stroke's size.
            final float span = size - stroke;
            final float bottomX = area.x() + span * 0.375f;
            final float bottomY = area.y() + span;
            this.stroke(area.x(), area.y() + span * 0.5f, bottomX, bottomY, stroke);
            this.stroke(bottomX, bottomY, area.x() + span, area.y(), stroke);
        }
        for (int i = 0; i < this.checkSquares.size(); i++) paint.paint(painter, this.checkSquares.get(i));
    }

    private void stroke(final float fromX, final float fromY, final float toX, final float toY, final float stroke) {
        // Squares are spaced about half a stroke apart so neighbours overlap. Example: a stroke of
        // 3 walking 3.75 across and 5 down gives round(5 / 1.5) = 3 steps and four squares.
        final int steps = Math.max(1, Math.round(Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY)) / (stroke * 0.5f)));
        for (int i = 0; i <= steps; i++) {
            final float t = i / (float) steps;
            // Each square of stroke size has its top left corner at the interpolated point.
            this.checkSquares.add(new Rect(fromX + (toX - fromX) * t, fromY + (toY - fromY) * t, stroke, stroke));
        }
    }

    @Override
    protected void onPointerPress(final PointerButtonEvent event) { this.activation.press(event); }

    @Override
    protected void onClick(final PointerButtonEvent event) { this.activation.click(event); }

    /**
     * Keys bypass the Activation object and call userToggle through Activation.key.
     */
    @Override
    protected void onKey(final KeyEvent event) { Activation.key(event, this::userToggle); }

    /**
     * The snapshot records the state and caption text.
     */
    @Override
    protected Object snapshotState() { return new CheckBox.State(this.state, this.text); }

    public Optional<Command.Toggle> command() { return Optional.ofNullable(this.command); }

    @Override
    public CheckBox setCommand(final Command.Toggle command) {
        this.command = command;
        // Links the node to the new command as well as storing it.
        Commands.follow(this.node(), command);
        return this;
    }

    /**
     * The mnemonic is the one held by the caption layout.
     */
    @Override
    public boolean hasMnemonic(final int mnemonic) { return this.layout.mnemonic() == mnemonic; }

    /**
     * The argument is not checked; any activation runs userToggle.
     */
    @Override
    public void activateMnemonic(final int mnemonic) { this.userToggle(); }
}
