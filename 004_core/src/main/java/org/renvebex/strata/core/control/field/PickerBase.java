/*
 * Base for date and time picker controls that edit a value through a SegmentedField of numeric and
 * half-day parts, each followed by a literal, with a button at the right edge that opens a popup
 * overlay. Subclasses supply the committed value, parse the field into a draft value, apply picks
 * and lay out and load the segments. This class drives commits, stepping, keyboard and pointer
 * input, measuring and painting. Edits stay as field contents until commit parses them. Painting
 * rebuilds its cached segment geometry only when the field version, enabled state, theme counter
 * or bounds change.
 */
package org.renvebex.strata.core.control.field;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.control.attribute.popup.Closable;
import org.renvebex.strata.api.control.attribute.popup.Openable;
import org.renvebex.strata.api.control.attribute.value.Validatable;
import org.renvebex.strata.api.event.input.CharEvent;
import org.renvebex.strata.api.event.input.FocusEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.overlay.Overlay;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.control.Validity;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.state.ConversionTarget;
import org.renvebex.strata.core.text.DateFormats;
import org.renvebex.strata.core.text.TextLine;

/**
 * Shared machinery for segmented date/time picker fields.
 */
abstract class PickerBase<T extends Component<T>, V> extends BuiltInComponent<T> implements ConversionTarget {

    static final float ICON_INSET = 1;

    /**
     * Kept beside the superclass's own reference so that subclasses and open() can reach overlays
     * and the platform clock.
     */
    final ComponentFactoryImpl ui;
    final SegmentedField field;
    /**
     * Validity reports every validation change through validated(), which re-emits it as a
     * VALIDATED event.
     */
    private final Validity validity = new Validity(node(), this::validated);

    private Text placeholder;
    private boolean clearable;
    /**
     * Non-null from open() until the overlay sends CLOSED, whose handler clears it. isOpen() also
     * checks the overlay's own state.
     */
    private Overlay popup;

    // theme
    private Insets padding;
    private Paint normal;
    private Paint focusedPaint;
    private Paint disabledPaint;
    private Paint segmentPaint;
    private Paint button;
    private Paint buttonHovered;
    private Paint buttonDisabled;
    private Paint icon;
    private Paint popupPaint;
    private TextStyle textStyle;
    private TextStyle disabledTextStyle;
    private TextStyle placeholderStyle;
    private float lineHeight;
    private TextLine placeholderLine;
    /**
     * Cache counter: onApplyTheme and measure both bump it, and build compares it with builtTheme
     * to decide whether to re-lay the segments.
     */
    private long themeVersion;

    // built segment geometry, valid for one field version, enabled state, theme and bounds
    private long builtVersion;
    private long builtTheme;
    private boolean builtEnabled;
    private Rect builtBounds;
    private TextLine[] partLines;
    private TextLine[] literalLines;
    private float[] partX;
    private float[] literalX;
    private Rect[] partRects;
    private Rect buttonRect;
    private Rect iconRect;
    private float textY;
    /**
     * Last known pointer position, used only to paint the button as hovered. pointerX starts as
     * NaN until a pointer event records a position.
     */
    private float pointerX;
    private float pointerY;

    PickerBase(final ComponentFactoryImpl ui, final Text placeholder) {
        super(ui);
        this.ui = ui;
        this.field = new SegmentedField();
        this.placeholder = placeholder;
        this.clearable = true;

        // Until a theme is applied, every paint is NONE and every text style is the default.
        this.padding = TextBoxImpl.DEFAULT_PADDING;
        this.normal = Paint.NONE;
        this.focusedPaint = Paint.NONE;
        this.disabledPaint = Paint.NONE;
        this.segmentPaint = Paint.NONE;
        this.button = Paint.NONE;
        this.buttonHovered = Paint.NONE;
        this.buttonDisabled = Paint.NONE;
        this.icon = Paint.NONE;
        this.popupPaint = Paint.NONE;
        this.textStyle = TextStyle.DEFAULT;
        this.disabledTextStyle = TextStyle.DEFAULT;
        this.placeholderStyle = TextStyle.DEFAULT;
        this.placeholderLine = TextLine.EMPTY;
        // builtBounds also starts null, so the bounds check in the first build() fails and the
        // geometry is always computed once.
        this.builtVersion = -1;
        this.partLines = new TextLine[0];
        this.literalLines = new TextLine[0];
        this.partX = new float[0];
        this.literalX = new float[0];
        this.partRects = new Rect[0];
        this.buttonRect = Rect.ZERO;
        this.iconRect = Rect.ZERO;
        this.pointerX = Float.NaN;
    }

    /**
     * Committed value; null means no value is set, which is when the placeholder can show and when
     * Delete has nothing to clear.
     */
    abstract V value();

    /** The value parsed from the field contents, or null when they don't parse. */
    abstract V draftValue();

    /** Applies a value picked by a user gesture. */
    abstract void userPick(final V value);

    /**
     * Builds the segment kinds and literals for the given formats. Callers follow it with
     * loadField() to fill them.
     */
    abstract void layoutField(final DateFormats formats);

    /**
     * Reloads the segment contents from the committed value. Callers use this to discard partial
     * edits.
     */
    abstract void loadField();

    /**
     * Fills empty parts before a popup pick or a step, so that a single part change still yields a
     * complete value.
     */
    abstract void fillForPopup();

    abstract Component<?> popupContent();

    void popupOpened() {
    }

    /** The value to apply after a popup part pick; null applies nothing. */
    V pickedValue() {
        return draftValue();
    }

    /**
     * Hook run after pickPart has applied and reloaded the value; it does nothing by default.
     */
    void syncPopup() {
    }

    abstract String iconKey();

    /**
     * Merged by requiredStyleKeys with the text box keys.
     */
    abstract Set<String> extraRequiredKeys();

    public Text placeholder() {
        return this.placeholder;
    }

    public T setPlaceholder(final Text placeholder) {
        // The placeholder's width takes part in measure(), so the layout is invalidated.
        this.placeholder = Objects.requireNonNull(placeholder, "placeholder");
        invalidateLayout();
        return self();
    }

    public boolean isClearable() {
        return this.clearable;
    }

    /**
     * Clearable controls whether Delete, with the popup closed, clears the value.
     */
    public T setClearable(final boolean clearable) {
        this.clearable = clearable;
        return self();
    }

    public boolean isOpen() {
        return this.popup != null && this.popup.isOpen();
    }

    /**
     * A programmatic open, unlike userOpen, does not ask listeners for permission through
     * request(OPEN).
     */
    public T open() {
        if (!canOpen()) {
            return self();
        }

        // Pending edits are committed first, or reverted when they don't parse, so the popup
        // starts from the committed value.
        commit(true);
        final var content = popupContent();
        nodeOf(content).setBackground(this.popupPaint);
        this.popup = this.ui.overlays().popup(content, bounds());
        hostRoot().setCloseTarget(this.popup, node());
        // Closing from any path, such as close(), Escape or the overlay itself, ends here.
        // Clearing popup lets a later open() succeed. Focus returns to the field only if nothing
        // else took it and the field is still attached and enabled.
        this.popup.onEvent(Overlay.CLOSED, e -> {
            this.popup = null;
            report(Closable.CLOSED);
            final var root = hostRoot();
            if (root != null && root.focused() == null && isAttached() && isEnabled()) {
                requestFocus();
            }
        });
        report(Openable.OPENED);
        popupOpened();
        return self();
    }

    /**
     * Only asks the overlay to close; popup is cleared later by the CLOSED handler.
     */
    public T close() {
        if (this.popup != null) {
            this.popup.close();
        }
        return self();
    }

    private boolean canOpen() {
        return !isOpen() && isAttached() && isEnabled();
    }

    private void userOpen() {
        // request(OPEN) comes after canOpen, so listeners are asked only when an open could
        // actually happen, and they can veto it.
        if (canOpen() && request(Openable.OPEN)) {
            open();
        }
    }

    final LocalDateTime now() {
        return LocalDateTime.now(this.ui.platform().clock().wall());
    }

    final LocalDate today() {
        return LocalDate.now(this.ui.platform().clock().wall());
    }

    /** Re-lays the segments for the current formats and reloads them. */
    final void relayoutField() {
        final var formats = this.field.formats();
        if (formats != null) {
            layoutField(formats);
            loadField();
        }
        invalidateLayout();
    }

    /** The committed value changed: reload the segments. */
    final void valueChanged() {
        if (this.field.formats() != null) {
            loadField();
        }
    }

    /** A popup selection for one part. */
    final void pickPart(final SegmentedField.Kind kind, final int number) {
        // The first load discards partial edits. When there is no committed value, fillForPopup
        // supplies the other parts so that setting one part yields a complete draft.
        loadField();
        if (value() == null) {
            fillForPopup();
        }
        this.field.setPart(kind, number);
        // The index is taken before reloading and refocusing so that focus can return to the
        // picked part afterwards. A negative index leaves focus wherever loadField and
        // requestFocus put it.
        final int focus = this.field.indexOf(kind);
        final V picked = pickedValue();
        if (picked != null) {
            userPick(picked);
        }
        loadField();
        syncPopup();
        if (!isFocused()) {
            requestFocus();
        }
        if (focus >= 0) {
            this.field.setFocus(focus);
        }
    }

    /**
     * Commit partial field contents as a user edit. Unparseable contents are reverted when
     * {@code revertOnFail} is set and otherwise left in the field.
     */
    final void commit(final boolean revertOnFail) {
        // A clean field means the contents already show the committed value, so there is nothing
        // to parse.
        if (!this.field.isDirty()) {
            return;
        }
        final V value = draftValue();
        if (value == null) {
            if (revertOnFail) {
                loadField();
            }
            return;
        }
        // Equal values skip userPick, so re-committing unchanged contents fires no user change.
        // The reload after it shows the committed value in the field's own form.
        if (!value.equals(value())) {
            userPick(value);
        }
        loadField();
    }

    /**
     * Used only while the popup is open: unlike the closed-state step, each step is applied to the
     * value at once.
     */
    private void stepOpen(final int delta) {
        if (!this.field.isComplete()) {
            fillForPopup();
        }
        this.field.step(delta, now());
        final V value = draftValue();
        if (value != null && !value.equals(value())) {
            userPick(value);
        }
        loadField();
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        // A fresh set is built so that TextBoxImpl.REQUIRED itself is never modified.
        final var keys = new HashSet<>(TextBoxImpl.REQUIRED);
        keys.addAll(extraRequiredKeys());
        return keys;
    }

    public Validation validation() {
        return this.validity.validation();
    }

    public T setValidation(final Validation validation) {
        this.validity.set(validation);
        return self();
    }

    public T setValidator(final Function<? super T, Validation> validator) {
        // A null validator clears validation; any other validator is wrapped so that it receives
        // this component.
        this.validity.setValidator(validator == null ? null : () -> validator.apply(self()));
        return self();
    }

    @Override
    public void setConversionError(final Text message) {
        this.validity.setConversionError(message);
    }

    private void validated(final Validation validation, final Validation previous) {
        report(Validatable.VALIDATED, validation, previous);
    }

    final void validate() {
        this.validity.check();
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.validity.applyTheme(theme, "textbox.invalid");
        // Each picker key falls back to the text box, spinner, button or combobox key. Focused and
        // disabled faces fall back to the normal face, and the placeholder style falls back to the
        // disabled text style.
        this.padding = theme.insetsOr("picker.padding", theme.insetsOr("textbox.padding", TextBoxImpl.DEFAULT_PADDING));
        this.normal = theme.paintOr("textbox.normal", Paint.NONE);
        this.focusedPaint = theme.paintOr("textbox.focused", this.normal);
        this.disabledPaint = theme.paintOr("textbox.disabled", this.normal);
        this.segmentPaint = theme.paintOr("picker.segment.focused",
                theme.paintOr("textbox.selection", TextBoxImpl.DEFAULT_SELECTION));
        this.button = theme.paintOr("picker.button", theme.paintOr("spinner.button",
                theme.paintOr("button.normal", Paint.NONE)));
        this.buttonHovered = theme.paintOr("picker.button.hovered",
                theme.paintOr("spinner.button.hovered", theme.paintOr("button.hovered", this.button)));
        this.buttonDisabled = theme.paintOr("picker.button.disabled",
                theme.paintOr("spinner.button.disabled", theme.paintOr("button.disabled", this.button)));
        this.icon = theme.paintOr(iconKey(), Paint.NONE);
        this.popupPaint = theme.paintOr("picker.popup", theme.paintOr("combobox.popup", Paint.NONE));
        this.textStyle = theme.textStyleOr("textbox.text", TextStyle.DEFAULT);
        this.disabledTextStyle = theme.textStyleOr("textbox.text.disabled", this.textStyle);
        this.placeholderStyle = theme.textStyleOr("textbox.placeholder", this.disabledTextStyle);
        // Bumping the counter makes the next build() re-lay the segments with the new styles.
        this.themeVersion++;
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        final var formats = DateFormats.current();
        // The formats are compared by identity. A different DateFormats instance re-lays and
        // reloads the segments even if its patterns match.
        if (formats != this.field.formats()) {
            layoutField(formats);
            loadField();
        }
        final var metrics = context.text();
        // The taller of the two styles is used so that toggling enabled state doesn't change the
        // height.
        this.lineHeight = Math.max(metrics.lineHeight(this.textStyle), metrics.lineHeight(this.disabledTextStyle));
        this.placeholderLine = TextLine.of(this.placeholder, this.placeholderStyle, metrics);

        // widest glyph and widest letter token keep the width stable while typing
        float digitWidth = metrics.width(new TextSpan("-", this.textStyle));
        for (char c = '0'; c <= '9'; c++) {
            digitWidth = Math.max(digitWidth, metrics.width(new TextSpan(String.valueOf(c), this.textStyle)));
        }
        final float halfWidth = Math.max(metrics.width(new TextSpan("--", this.textStyle)), Math.max(
                metrics.width(new TextSpan(formats.am(), this.textStyle)),
                metrics.width(new TextSpan(formats.pm(), this.textStyle))));

        // Each index adds its part and the literal after it. For example, parts of 2, 2 and 4
        // digits with literals of widths 4, 4 and 0 at a digit width of 8 give 16+4+16+4+32+0 =
        // 72.
        float width = 0;
        for (int i = 0; i < this.field.count(); i++) {
            final var kind = this.field.kind(i);
            width += kind == SegmentedField.Kind.HALF ? halfWidth : digitWidth * kind.digits;
            width += metrics.width(new TextSpan(this.field.literal(i), this.textStyle));
        }
        width = Math.max(width, this.placeholderLine.width());
        this.themeVersion++;
        // The extra 12 is the button strip that build() and contentBox() reserve at the right
        // edge. With width 72 and horizontal padding 8, the result is ceil(80)+12 = 92.
        return new Size((float) Math.ceil(this.padding.horizontal() + width) + 12,
                this.lineHeight + this.padding.vertical());
    }

    private void build(final Rect bounds) {
        final boolean enabled = isEnabled();
        // The cache key is the field version, enabled state, theme counter and bounds; if all
        // match, the arrays from the last build are reused.
        if (this.builtVersion == this.field.version() && this.builtEnabled == enabled
                && this.builtTheme == this.themeVersion && bounds.equals(this.builtBounds)) {
            return;
        }

        final var metrics = environment().text();
        final var style = enabled ? this.textStyle : this.disabledTextStyle;
        final int count = this.field.count();
        this.partLines = new TextLine[count];
        this.literalLines = new TextLine[count];
        this.partX = new float[count];
        this.literalX = new float[count];
        this.partRects = new Rect[count];

        final var content = contentBox(bounds);
        // The text is centred vertically and floored to a whole unit. For example, a content
        // height of 20 and a line height of 15 give an offset of floor(2.5) = 2.
        this.textY = content.y() + (float) Math.floor((content.height() - this.lineHeight) * 0.5f);
        float x = content.x();
        // Parts are placed by their actual text width rather than the reserved width from
        // measure(), each followed by its literal. partRects serve both hit testing and the focus
        // highlight.
        for (int i = 0; i < count; i++) {
            final var line = TextLine.of(Text.of(this.field.text(i)), style, metrics);
            this.partLines[i] = line;
            this.partX[i] = x;
            this.partRects[i] = new Rect(x, this.textY, line.width(), this.lineHeight);
            x += line.width();
            final var literal = TextLine.of(Text.of(this.field.literal(i)), style, metrics);
            this.literalLines[i] = literal;
            this.literalX[i] = x;
            x += literal.width();
        }

        // The button is a full-height strip 12 units wide at the right edge.
        this.buttonRect = new Rect(bounds.right() - 12, bounds.y(),
                12, bounds.height());
        // square icon cell, centred in the button and one unit smaller than its shorter side on each axis
        final float icon = Math.max(0, Math.min(this.buttonRect.width(), this.buttonRect.height()) - 2);
        // For example, a button 12 wide and 24 high gives an icon of min(12,24)-2 = 10, offset by
        // floor(1) = 1 across and floor(7) = 7 down.
        this.iconRect = new Rect(this.buttonRect.x() + (float) Math.floor((this.buttonRect.width() - icon) * 0.5f),
                this.buttonRect.y() + (float) Math.floor((this.buttonRect.height() - icon) * 0.5f),
                icon, icon);
        this.builtVersion = this.field.version();
        this.builtEnabled = enabled;
        this.builtTheme = this.themeVersion;
        this.builtBounds = bounds;
    }

    private Rect contentBox(final Rect bounds) {
        // Both sizes are clamped at zero, so bounds smaller than the padding plus the button give
        // an empty box rather than negative sizes.
        return new Rect(
                bounds.x() + this.padding.left(),
                bounds.y() + this.padding.top(),
                Math.max(0, bounds.width() - this.padding.horizontal() - 12),
                Math.max(0, bounds.height() - this.padding.vertical()));
    }

    /** The placeholder shows while no value is set and the field is neither focused nor edited. */
    final boolean showsPlaceholder() {
        return value() == null && !isFocused() && !this.field.isDirty();
    }

    @Override
    protected float baseline() {
        // This mirrors the textY centring from build(), but against desiredHeight instead of the
        // painted bounds, then adds the text ascent.
        final var inner = Math.max(0, desiredHeight() - this.padding.vertical());
        return this.padding.top() + (float) Math.floor((inner - this.lineHeight) * 0.5f)
                + environment().text().ascent(this.textStyle);
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        build(bounds);
        final boolean enabled = isEnabled();

        // A disabled face bypasses validity, and so does the outline below. Otherwise the focused
        // face is used while focused or while the popup is open.
        final var face = !enabled ? this.disabledPaint
                : this.validity.face(isFocused() || isOpen() ? this.focusedPaint : this.normal);
        face.paint(painter, bounds);
        if (enabled) {
            this.validity.paintOutline(painter, bounds);
        }

        if (showsPlaceholder()) {
            this.placeholderLine.draw(painter, bounds.x() + this.padding.left(), this.textY);
        } else {
            // -1 never equals a loop index, so no segment is highlighted when the field is
            // unfocused or disabled.
            final int focused = isFocused() && enabled ? this.field.focus() : -1;
            for (int i = 0; i < this.partLines.length; i++) {
                if (i == focused) {
                    this.segmentPaint.paint(painter, this.partRects[i]);
                }
                this.partLines[i].draw(painter, this.partX[i], this.textY);
                this.literalLines[i].draw(painter, this.literalX[i], this.textY);
            }
        }

        final Paint buttonFace;
        if (!enabled) {
            buttonFace = this.buttonDisabled;
        } else if (isHovered() && this.buttonRect.contains(this.pointerX, this.pointerY)) {
            buttonFace = this.buttonHovered;
        } else {
            buttonFace = this.button;
        }
        buttonFace.paint(painter, this.buttonRect);
        if (this.icon != Paint.NONE) {
            this.icon.paint(painter, this.iconRect);
        } else {
            // no icon paint: draw the fallback chevron centred in the button
            final int color = (enabled ? this.textStyle : this.disabledTextStyle).color();
            // Centres a 7 by 4 box. For example, a 12 by 24 button places it 2 across and 10 down.
            Rings.down(painter, color,
                    this.buttonRect.x() + (float) Math.floor((this.buttonRect.width() - 7) * 0.5f),
                    this.buttonRect.y() + (float) Math.floor((this.buttonRect.height() - 4f) * 0.5f));
        }
    }

    // ---- input ----

    @Override
    protected boolean acceptsTextInput() {
        return true;
    }

    @Override
    protected void onPointerMove(final PointerEvent event) {
        this.pointerX = event.x();
        this.pointerY = event.y();
    }

    @Override
    protected void onPointerEnter(final PointerEvent event) {
        this.pointerX = event.x();
        this.pointerY = event.y();
    }

    @Override
    protected void onPointerPress(final PointerButtonEvent event) {
        // The position is recorded for every button, even when the press is then ignored.
        this.pointerX = event.x();
        this.pointerY = event.y();
        if (event.button() != MouseButton.LEFT || !isEnabled()) {
            return;
        }
        // A press can arrive before any paint with the current bounds, so the geometry is rebuilt
        // first to make the hit tests current.
        build(bounds());
        if (this.buttonRect.contains(event.x(), event.y())) {
            userOpen();
            event.consume();
            return;
        }
        // focus the segment nearest to the click
        int nearest = -1;
        // Only horizontal distance counts, and it is 0 inside a part. The strict < gives ties to
        // the earlier part: with parts spanning 0–16 and 20–36, a click at 18 is 2 from each and
        // focuses the first.
        float distance = Float.MAX_VALUE;
        for (int i = 0; i < this.partRects.length; i++) {
            final var part = this.partRects[i];
            final float dx = event.x() < part.x() ? part.x() - event.x()
                    : event.x() > part.right() ? event.x() - part.right() : 0;
            if (dx < distance) {
                distance = dx;
                nearest = i;
            }
        }
        if (nearest >= 0) {
            this.field.setFocus(nearest);
        }
        event.consume();
    }

    @Override
    protected void onFocusGained(final FocusEvent event) {
        // Keeps the segment chosen by a click or pickPart, and starts at the first one otherwise.
        if (this.field.focus() < 0) {
            this.field.setFocus(0);
        }
    }

    @Override
    protected void onFocusLost(final FocusEvent event) {
        // Unparseable contents are reverted on focus loss. Segment focus is kept while the popup
        // is open, so the highlight and keyboard position survive focus moving into it.
        commit(true);
        if (!isOpen()) {
            this.field.setFocus(-1);
        }
    }

    @Override
    protected void onDisabled() {
        close();
    }

    @Override
    protected void onKey(final KeyEvent event) {
        // Any down action passes this check, but the open toggle and Enter act only on PRESS.
        if (!event.action().isDown() || !isEnabled()) {
            return;
        }
        final var key = event.key();
        final boolean press = event.action() == KeyAction.PRESS;

        // The toggle key is consumed even on non-press actions, so it never reaches other
        // handlers.
        if ((key == Key.F4 && !event.modifiers().control() && !event.modifiers().alt())
                || (key == Key.DOWN && event.modifiers().alt())) {
            if (press) {
                if (isOpen()) {
                    close();
                } else {
                    commit(true); // partials commit on open (reverted when they don't parse)
                    userOpen();
                }
            }
            event.consume();
            return;
        }
        // Other Control or Alt combinations are left unconsumed for other handlers.
        if (event.modifiers().control() || event.modifiers().alt()) {
            return;
        }

        if (isOpen()) {
            final boolean handled = switch (key) {
                case UP -> { stepOpen(1); yield true; }
                case DOWN -> { stepOpen(-1); yield true; }
                case LEFT -> { this.field.moveFocus(-1); yield true; }
                case RIGHT -> { this.field.moveFocus(1); yield true; }
                case ESCAPE -> {
                    // Listeners may veto closing; Escape is consumed either way.
                    if (request(Closable.CLOSE)) {
                        loadField(); // revert the picking to the committed value
                        close();
                    }
                    yield true;
                }
                default -> {
                    if (key.isEnter() && press) {
                        // Without revert, unparseable contents stay in the field after the popup
                        // closes.
                        commit(false);
                        close();
                        yield true;
                    }
                    yield false;
                }
            };
            if (handled) {
                event.consume();
            }
            return;
        }

        // Closed: the segment editing vocabulary.
        final boolean handled = switch (key) {
            // With the popup closed, a step changes only the field contents; the value waits for a
            // commit.
            case UP -> { this.field.step(1, now()); yield true; }
            case DOWN -> { this.field.step(-1, now()); yield true; }
            // moveFocus's result decides consumption, so a move that reports failure lets the key
            // pass on.
            case LEFT -> this.field.moveFocus(-1);
            case RIGHT -> this.field.moveFocus(1);
            case ESCAPE -> {
                if (!this.field.isDirty()) {
                    yield false; // clean: leave Escape unconsumed
                }
                loadField();
                yield true;
            }
            case HOME -> { this.field.setFocus(0); yield true; }
            case END -> { this.field.setFocus(this.field.count() - 1); yield true; }
            case BACKSPACE -> { this.field.clearFocused(); yield true; }
            case DELETE -> {
                if (!this.clearable) {
                    yield false;
                }
                // Partial edits are dropped first. userPick(null) runs only when a value exists,
                // but the key is consumed in both cases.
                loadField();
                if (value() != null) {
                    userPick(null);
                }
                yield true;
            }
            default -> {
                // Enter on a clean field stays unconsumed. On a dirty one, unparseable contents
                // are kept rather than reverted.
                if (key.isEnter() && press && this.field.isDirty()) {
                    commit(false);
                    yield true;
                }
                yield false;
            }
        };
        if (handled) {
            event.consume();
        }
    }

    @Override
    protected void onChar(final CharEvent event) {
        if (!isEnabled()) {
            return;
        }
        final int codePoint = event.codePoint();
        // Digits go to the focused part. Other code points are offered as a separator first, then
        // as a letter, for example for the half-day part. Every character is consumed while the
        // control is enabled.
        if (codePoint >= '0' && codePoint <= '9') {
            this.field.typeDigit(codePoint - '0');
        } else if (!this.field.typeSeparator(codePoint)) {
            this.field.typeLetter(codePoint);
        }
        event.consume();
    }
}
