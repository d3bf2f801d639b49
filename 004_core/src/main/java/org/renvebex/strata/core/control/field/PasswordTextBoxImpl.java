/*
 * Keeps a password in a SecretBuffer and edits it through a LineEditor, whose callbacks are the
 * inner Editing class. Key, char and pointer events go to the editor, which calls back into
 * Editing to change the buffer, lay out the masked or revealed string and draw it. Every content
 * change ends in changed, which drops the cached drawn span, resyncs the RevealEye child, reports
 * MODIFIED and rechecks validation. Whether the text may be revealed depends on revealable, the
 * enabled state, emptiness and fromCode. The RevealEye child both shows that state and toggles it
 * through userToggleReveal. Layout results (contentBox, textBox, drawn, shownX) are cached lazily
 * and dropped by forgetDrawn or by a change in their key fields.
 */
package org.renvebex.strata.core.control.field;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;

import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.control.attribute.text.TextEntry;
import org.renvebex.strata.api.control.field.PasswordTextBox;
import org.renvebex.strata.api.event.input.CharEvent;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.FocusEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.Environment;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.input.TextInputKind;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Validity;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.state.ConversionTarget;
import org.renvebex.strata.core.text.TextLine;

/**
 * A single-line password field. The secret lives in a {@link SecretBuffer} and is never exposed as a
 * {@code String}: {@link #copyPassword()} hands out a copy the caller must wipe, and
 * {@link #withPassword(Function)} lends a copy that is wiped on return. Copying to the clipboard and undo are
 * not supported.
 *
 * <p>The reveal eye at the end of the field swaps the mask for the real text; content set from code cannot be
 * revealed by the user, and leaving the field hides the text again.
 */
public final class PasswordTextBoxImpl extends BuiltInComposite<PasswordTextBox> implements PasswordTextBox, ConversionTarget {

    /**
     * The gap between the reveal eye's slot and the text area.
     */
    public static final float REVEAL_GAP = 2f;

    /**
     * Validity is given the node and the validated callback, so every validation change comes back
     * through this component as a VALIDATED report.
     */
    private final Validity validity = new Validity(node(), this::validated);
    private final ComponentFactoryImpl ui;
    /**
     * Editing offsets passed to the buffer's methods are char offsets, while length() and
     * maxLength count code points, so a surrogate pair is two offsets but one unit of length.
     */
    private final SecretBuffer buffer;
    /**
     * Owns caret, anchor and selection as char offsets into the buffer and drives painting; it
     * changes content only by calling back into Editing.
     */
    private final LineEditor editor;

    private final RevealEye eye;

    /**
     * A cap in code points; Integer.MAX_VALUE, the constructor's value, places no limit in
     * practice.
     */
    private int maxLength;
    /**
     * textPadding is the padding in effect; setPadding is non-null only while code has set one,
     * and then it wins over themePadding, which onApplyTheme refreshes each time.
     */
    private Insets textPadding;
    private Insets setPadding;
    private Insets themePadding;
    private boolean readOnly;
    private boolean selectAllOnFocus;
    private HorizontalAlignment textAlignment;

    /**
     * Repeated once per stored code point in the mask state; it may be a supplementary code point
     * that takes two chars in the drawn string.
     */
    private int maskCodePoint;
    private boolean revealable;
    private boolean revealed;
    /**
     * True while the content came from setPassword and the user has neither replaced it whole nor
     * emptied it; while it is set, userMayReveal is false.
     */
    private boolean fromCode;

    /**
     * A null filter lets every typed or pasted code point through.
     */
    private IntPredicate filter;

    /**
     * focusedPaint and disabledPaint fall back to normal when the theme lacks their keys.
     */
    private Paint normal;
    private Paint focusedPaint;
    private Paint disabledPaint;
    private FieldLook look;
    private TextStyle textStyle;
    private TextStyle disabledTextStyle;
    private TextStyle readOnlyTextStyle;
    private TextStyle maskStyle;
    private TextStyle placeholderStyle;
    private Text placeholder;
    private TextLine placeholderLine;
    /**
     * Set in measure to the tallest of the text, disabled and mask styles, so switching between
     * shown and masked text never moves the line; it also sizes the square eye.
     */
    private float lineHeight;

    /**
     * contentBox and textBox are computed in paint and reused while bounds, padding, revealable,
     * lineHeight and direction all match the content* fields below.
     */
    private Rect contentBox;
    private Rect textBox;
    /**
     * Cache keys for contentBox and textBox; padding is compared by reference, so a new but equal
     * Insets still forces a recompute.
     */
    private Rect contentFor;
    private Insets contentPadding;
    private boolean contentRevealable;
    private boolean contentRightToLeft;
    private float contentLineHeight;

    // The masked/revealed string, rebuilt when the content or reveal state changes; the width and
    // index<->x table that serve it; and the selection-styled wrapper around it.
    private TextSpan drawn;
    private TextSpan selectedDrawn;
    private TextSpan selectedDrawnFor;
    /**
     * drawnCount is the code-point count laid out; drawnWidth is the measured width of drawn;
     * shownX holds count + 1 boundary x values in the revealed state and is null in the mask
     * state.
     */
    private int drawnCount;
    private float drawnWidth;
    private float[] shownX;

    /**
     * The buffer must exist before the editor, and the eye is created last because RevealEye.sync
     * reads buffer, revealable, revealed and fromCode.
     */
    public PasswordTextBoxImpl(ComponentFactoryImpl ui) {
        super(ui);
        this.ui = ui;

        this.buffer = new SecretBuffer();
        // The editor and its TextBoundaries both read the same buffer, and Editing receives every
        // edit it makes.
        this.editor = new LineEditor(this.buffer, new TextBoundaries(this.buffer), new Editing());

        this.maxLength = Integer.MAX_VALUE;
        this.textAlignment = HorizontalAlignment.LEFT;
        this.textPadding = TextBoxImpl.DEFAULT_PADDING;
        this.themePadding = TextBoxImpl.DEFAULT_PADDING;
        this.maskCodePoint = '*';
        this.revealable = true;

        this.normal = Paint.NONE;
        this.focusedPaint = Paint.NONE;
        this.disabledPaint = Paint.NONE;
        this.look = FieldLook.plain(TextBoxImpl.DEFAULT_SELECTION, TextBoxImpl.DEFAULT_CARET);
        this.textStyle = TextStyle.DEFAULT;
        this.disabledTextStyle = TextStyle.DEFAULT;
        this.readOnlyTextStyle = TextStyle.DEFAULT;
        this.maskStyle = TextStyle.DEFAULT;
        this.placeholderStyle = TextStyle.DEFAULT;
        this.placeholder = Text.empty();
        this.placeholderLine = TextLine.EMPTY;

        setCursor(CursorKind.TEXT);
        // The context menu drives the same editor and settles it after each command; copy through
        // it is refused by Editing.allowsCopy.
        setContextMenu(TextMenus.create(ui, this.editor.editor(), this.editor::settle, null, null));
        setMinSize(20f, 0f);

        this.eye = new RevealEye(ui, this);
        addChild(this.eye);
        // With the buffer still empty, sync leaves the eye hidden and without a tooltip.
        this.eye.sync();
    }

    public char[] copyPassword() {
        // Sized in chars rather than code points, so a surrogate pair takes two slots.
        final char[] copy = new char[this.buffer.length()];
        this.buffer.copyTo(copy);
        return copy;
    }

    @Override
    public <R> R withPassword(Function<char[], ? extends R> reader) {
        Objects.requireNonNull(reader, "reader");

        // Wiped in the finally block, so it is zeroed whether the reader returns or throws; a
        // reader that keeps the array afterwards sees only zeros.
        final char[] copy = copyPassword();
        try {
            return reader.apply(copy);
        } finally {
            Arrays.fill(copy, '\0');
        }
    }

    public boolean matches(PasswordTextBox other) {
        // Two instances of this class compare their buffers directly without copying; any other
        // implementation lends its password through withPassword, which wipes its copy afterwards.
        // A null other fails the instanceof test and then requireNonNull throws.
        if (other instanceof PasswordTextBoxImpl box) {
            return this.buffer.matches(box.buffer);
        }
        return Objects.requireNonNull(other, "other").withPassword(this.buffer::matches);
    }

    public PasswordTextBox setPassword(char[] password) {
        Objects.requireNonNull(password, "password");

        // Staging buffer for the filtered input; it is cleared in the finally block, including on
        // the early return when nothing changed.
        final SecretBuffer next = new SecretBuffer();
        try {
            // Line breaks drop out, surrogate pairs stay whole, and the max length caps the stored content.
            int count = 0;
            // count counts code points, not chars. With maxLength 2 and input a, high, low, b: a
            // counts 1, the pair is copied as two chars and counts 2, the loop stops and b is
            // dropped. A high surrogate without a following low surrogate is copied alone as one
            // code point.
            for (int i = 0; i < password.length && count < this.maxLength; ) {
                final char c = password[i];
                if (FieldText.isLineBreak(c)) {
                    i++;
                } else {
                    final int size = Character.isHighSurrogate(c)
                            && i + 1 < password.length && Character.isLowSurrogate(password[i + 1]) ? 2 : 1;
                    next.insert(next.length(), password, i, size);
                    i += size;
                    count++;
                }
            }

            // Identical content returns here without touching fromCode, the caret or the reveal
            // state, and without reporting MODIFIED.
            if (next.matches(this.buffer)) {
                return this;
            }
            // Taken before the clear so MODIFIED can report the old code-point length.
            final int before = length();
            this.buffer.clear();
            // The staged chars pass through a temporary array because insert takes a char array;
            // that array is zeroed right after.
            final char[] chars = new char[next.length()];
            try {
                next.copyTo(chars);
                this.buffer.insert(0, chars, 0, chars.length);
            } finally {
                Arrays.fill(chars, '\0');
            }
            // The caret goes to the end, as a char offset.
            this.editor.place(this.buffer.length());
            // Content set from code may not be revealed by the user.
            this.fromCode = !this.buffer.isEmpty();
            // Never reveal what was never shown.
            setRevealed(false);
            // The change is reported before the editor settles, so listeners see the new content
            // first.
            changed(before);
            this.editor.settle();
        } finally {
            next.clear();
        }
        return this;
    }

    public int length() {
        // Counts code points: a buffer holding one surrogate pair has length 1 while its char
        // length is 2.
        return this.buffer.codePointCount(0, this.buffer.length());
    }

    public boolean isEmpty() {
        return this.buffer.isEmpty();
    }

    @Override
    public PasswordTextBox clear() {
        // An empty field returns at once, so clearing it twice reports MODIFIED only once.
        if (this.buffer.isEmpty()) {
            return this;
        }
        final int before = length();
        this.buffer.clear();
        this.editor.place(0);
        // Emptied content no longer counts as set from code, so content the user types next can be
        // revealed.
        this.fromCode = false;
        changed(before);
        this.editor.settle();
        return this;
    }

    @Override
    protected void onReleased() {
        // Wipe the secret and reset the editor without reporting a change.
        this.buffer.clear();
        this.editor.place(0);
        this.editor.editor().settleQuietly();
        this.fromCode = false;
        // Assigned directly rather than through setRevealed, so no REVEALED report is made during
        // release.
        this.revealed = false;
        forgetDrawn();
        this.eye.sync();
    }

    @Override
    protected void onEnabledChanged() {
        // The shown and mask styles depend on the enabled state; rebuild the drawn text.
        forgetDrawn();
    }

    @Override
    protected void onDisabled() {
        // Hidden directly, without asking for REVEAL.
        setRevealed(false);
        // setRevealed syncs the eye only when the state changes, so this call also refreshes the
        // eye when the text was already hidden.
        this.eye.sync();
    }

    public int maxLength() {
        return this.maxLength;
    }

    @Override
    public PasswordTextBox setMaxLength(int maxLength) {
        // Zero is accepted and empties any content through the truncation below.
        if (maxLength < 0) {
            throw new IllegalArgumentException("Max length must not be negative: " + maxLength);
        }
        this.maxLength = maxLength;

        final int before = length();
        // offsetByCodePoints turns the code-point cap into a char offset. With "abcd" and a cap of
        // 2, chars 2 to 4 are deleted; clamp then pulls caret and selection inside the shorter
        // buffer. Content within the cap reports nothing.
        if (before > maxLength) {
            this.buffer.delete(this.buffer.offsetByCodePoints(0, maxLength), this.buffer.length());
            this.editor.clamp();
            changed(before);
            this.editor.settle();
        }
        return this;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    @Override
    public PasswordTextBox setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // There is no early return for an unchanged value; both shownStyle and currentMaskStyle
        // depend on readOnly, so the editor is asked to lay out again.
        this.editor.invalidate();
        return this;
    }

    public int caret() {
        return this.editor.caret();
    }

    public int selectionStart() {
        return this.editor.selectionStart();
    }

    public int selectionEnd() {
        return this.editor.selectionEnd();
    }

    @Override
    public PasswordTextBox select(int anchor, int caret) {
        // As after every editor operation in this class, settle follows the selection change.
        this.editor.select(anchor, caret);
        this.editor.settle();
        return this;
    }

    @Override
    public PasswordTextBox selectAll() {
        this.editor.selectAll();
        this.editor.settle();
        return this;
    }

    @Override
    public PasswordTextBox setTextPadding(Insets padding) {
        // Remembered separately so that a later theme change does not replace padding set by code.
        this.setPadding = Objects.requireNonNull(padding, "padding");
        this.textPadding = padding;
        invalidateLayout();
        return this;
    }

    @Override
    public PasswordTextBox clearTextPadding() {
        this.setPadding = null;
        // Falls back to the padding from the last theme applied, or to the default if none was.
        this.textPadding = this.themePadding;
        invalidateLayout();
        return this;
    }

    public int maskCodePoint() {
        return this.maskCodePoint;
    }

    public PasswordTextBox setMaskCodePoint(int codePoint) {
        if (!Character.isValidCodePoint(codePoint)) {
            throw new IllegalArgumentException("Not a code point: " + codePoint);
        }
        this.maskCodePoint = codePoint;
        // The mask string is rebuilt by Editing.layoutText once the editor lays out again.
        this.editor.invalidate();
        return this;
    }

    public boolean isRevealable() {
        return this.revealable;
    }

    public PasswordTextBox setRevealable(boolean revealable) {
        if (this.revealable != revealable) {
            this.revealable = revealable;
            // Turning reveal off also hides any revealed text; sync then hides the eye, since it
            // needs revealable.
            if (!revealable) {
                setRevealed(false);
            }
            this.eye.sync();
        }
        return this;
    }

    public boolean isRevealed() {
        return this.revealed;
    }

    /**
     * Unlike userToggleReveal, this checks neither revealable, fromCode nor the enabled state, so
     * code can reveal any content. REVEALED carries the new value and its opposite as the previous
     * one.
     */
    public PasswordTextBox setRevealed(boolean revealed) {
        if (this.revealed != revealed) {
            this.revealed = revealed;
            forgetDrawn();
            this.eye.sync();
            report(REVEALED, revealed, !revealed);
        }
        return this;
    }

    /** Drops the cached drawn text and its layout tables. */
    private void forgetDrawn() {
        this.drawn = null;
        this.selectedDrawn = null;
        this.selectedDrawnFor = null;
        this.shownX = null;
        this.drawnCount = 0;
        this.drawnWidth = 0f;
        this.editor.invalidate();
    }

    /**
     * All four must hold for the user to reveal: revealable, enabled, non-empty and not set from
     * code.
     */
    private boolean userMayReveal() {
        return this.revealable && isEnabled() && !this.buffer.isEmpty() && !this.fromCode;
    }

    private void userToggleReveal() {
        // Hiding needs only the enabled state and revealable, so a revealed field can always be
        // hidden by the user; revealing also needs userMayReveal.
        if (!isEnabled() || !this.revealable) {
            return;
        }
        final boolean wanted = !this.revealed;
        if (wanted && !userMayReveal()) {
            return;
        }

        // Ask with the wanted state; a null answer leaves the reveal unchanged.
        request(REVEAL, wanted, value -> {
            if (value != null) {
                setRevealed(value);
            }
        });
    }

    public Text placeholder() {
        return this.placeholder;
    }

    public PasswordTextBox setPlaceholder(Text placeholder) {
        // measure rebuilds placeholderLine from this text, so a new layout pass is requested.
        this.placeholder = Objects.requireNonNull(placeholder, "placeholder");
        invalidateLayout();
        return this;
    }

    public HorizontalAlignment textAlignment() {
        return this.textAlignment;
    }

    public PasswordTextBox setTextAlignment(HorizontalAlignment alignment) {
        this.textAlignment = Objects.requireNonNull(alignment, "alignment");
        // The editor keeps its own copy of the alignment for positioning the line.
        this.editor.setAlignment(alignment);
        return this;
    }

    public boolean selectsAllOnFocus() {
        return this.selectAllOnFocus;
    }

    public PasswordTextBox setSelectAllOnFocus(boolean selectAll) {
        this.selectAllOnFocus = selectAll;
        return this;
    }

    public PasswordTextBox setCodePointFilter(IntPredicate filter) {
        // Checked only on later typing and pasting; content already stored is not filtered again.
        this.filter = filter;
        return this;
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return TextBoxImpl.REQUIRED;
    }

    @Override
    protected boolean acceptsTextInput() {
        return true;
    }

    @Override
    protected TextInputKind textInputKind() {
        // Tells the platform the field takes secret text input.
        return TextInputKind.SECRET;
    }

    public Validation validation() {
        return this.validity.validation();
    }

    @Override
    public PasswordTextBox setValidation(Validation validation) {
        this.validity.set(validation);
        return this;
    }

    @Override
    public PasswordTextBox setValidator(Function<? super PasswordTextBox, Validation> validator) {
        // The validator is wrapped to receive this field; null removes it.
        this.validity.setValidator(validator == null ? null : () -> validator.apply(this));
        return this;
    }

    @Override
    public void setConversionError(Text message) {
        this.validity.setConversionError(message);
    }

    /** Reports {@code VALIDATED} when the validation changes. */
    private void validated(Validation current, Validation previous) {
        report(VALIDATED, current, previous);
    }

    @Override
    protected void onApplyTheme(Theme theme) {
        // Fallback chains: read-only text falls back to disabled text, which falls back to text;
        // the placeholder falls back to disabled text.
        this.validity.applyTheme(theme, "textbox.invalid");
        this.themePadding = theme.insetsOr("textbox.padding", TextBoxImpl.DEFAULT_PADDING);
        if (this.setPadding == null) {
            this.textPadding = this.themePadding;
        }
        this.normal = theme.paintOr("textbox.normal", Paint.NONE);
        this.focusedPaint = theme.paintOr("textbox.focused", this.normal);
        this.disabledPaint = theme.paintOr("textbox.disabled", this.normal);
        this.look = FieldLook.of(theme, TextBoxImpl.DEFAULT_SELECTION, TextBoxImpl.DEFAULT_CARET);
        this.textStyle = theme.textStyleOr("textbox.text", TextStyle.DEFAULT);
        this.disabledTextStyle = theme.textStyleOr("textbox.text.disabled", this.textStyle);
        this.readOnlyTextStyle = theme.textStyleOr("textbox.text.readonly", this.disabledTextStyle);
        // The mask follows the text style by default so it reads at the same weight as revealed content;
        // themes dress it up with the passwordbox.mask token.
        this.maskStyle = theme.textStyleOr("passwordbox.mask", this.textStyle);
        this.placeholderStyle = theme.textStyleOr("textbox.placeholder", this.disabledTextStyle);

        // Every style may have changed, so the drawn span and its width table are dropped.
        forgetDrawn();
    }

    @Override
    protected Size measure(MeasureContext ctx, float availableWidth, float availableHeight) {
        final TextMetrics metrics = ctx.text();
        // Example: text 16, disabled 16 and mask 18 give a lineHeight of 18 for all states.
        this.lineHeight = Math.max(metrics.lineHeight(this.textStyle),
                Math.max(metrics.lineHeight(this.disabledTextStyle), metrics.lineHeight(this.maskStyle)));
        this.placeholderLine = TextLine.of(this.placeholder, this.placeholderStyle, metrics);
        // The eye is a square, one line tall.
        ctx.measure(this.eye, this.lineHeight, this.lineHeight);
        // The width is the default width whatever space is offered; the height is at least 20.
        // With lineHeight 16 and padding 4 top and 4 bottom the height is 24.
        return new Size(TextBoxImpl.DEFAULT_WIDTH, Math.max(20f, this.lineHeight + this.textPadding.vertical()));
    }

    @Override
    protected void arrange(ArrangeContext ctx, Rect bounds) {
        // The eye sits at the end of the content box (right edge left-to-right, left edge
        // right-to-left), centred vertically. Example: content y 4, height 16, lineHeight 12 gives
        // an eye at y 6.
        final Rect content = bounds.shrink(this.textPadding);
        final float y = content.y() + (content.height() - this.lineHeight) * 0.5f;
        final float x = isRightToLeft() ? content.x() : content.right() - this.lineHeight;
        ctx.arrange(this.eye, new Rect(x, y, this.lineHeight, this.lineHeight));
    }

    @Override
    protected float baseline() {
        // Top padding plus half the vertical slack, plus the ascent of the shown style; the mask
        // style's ascent is not used here.
        return this.textPadding.top() + (desiredHeight() - this.textPadding.vertical() - this.lineHeight) * 0.5f
                + environment().text().ascent(shownStyle());
    }

    @Override
    protected void paint(Painter painter, Rect bounds) {
        final Paint face;
        // A disabled field ignores validation; an enabled one lets validity pick the face over the
        // focused or normal paint.
        if (!isEnabled()) {
            face = this.disabledPaint;
        } else {
            face = this.validity.face(isFocused() ? this.focusedPaint : this.normal);
        }
        face.paint(painter, bounds);
        if (isEnabled()) {
            this.validity.paintOutline(painter, bounds);
        }

        final boolean rightToLeft = isRightToLeft();
        if (!bounds.equals(this.contentFor) || this.textPadding != this.contentPadding || this.revealable != this.contentRevealable
                || this.lineHeight != this.contentLineHeight || rightToLeft != this.contentRightToLeft) {
            // The inner content box, then the text area beside the eye's slot, which sits on the left in
            // right-to-left.
            this.contentBox = flow(bounds.shrink(this.textPadding));
            // Example: lineHeight 16 gives room 18; a content box 100 wide leaves a text area 82
            // wide, shifted right by 18 in right-to-left. Without the eye the text takes the whole
            // content box.
            final float room = this.lineHeight + REVEAL_GAP;
            this.textBox = this.revealable
                    ? new Rect(rightToLeft ? this.contentBox.x() + room : this.contentBox.x(),
                            this.contentBox.y(), this.contentBox.width() - room, this.contentBox.height())
                    : this.contentBox;
            this.contentRightToLeft = rightToLeft;
            this.contentFor = bounds;
            this.contentPadding = this.textPadding;
            this.contentRevealable = this.revealable;
            this.contentLineHeight = this.lineHeight;
        }
        final Rect content = this.contentBox;
        // Text is centred in contentBox but laid out in textBox, so the eye's slot never overlaps
        // it.
        final float textY = content.y() + (content.height() - this.lineHeight) * 0.5f;
        // The caret is drawn only when the field is focused, enabled and editable.
        this.editor.paint(painter, this.textBox, textY, this.lineHeight, this.look, shownStyle(),
                isFocused() && isEnabled() && !this.readOnly);
    }

    private TextStyle shownStyle() {
        // Precedence: disabled first, then read-only, then the normal text style.
        if (!isEnabled()) {
            return this.disabledTextStyle;
        }
        return this.readOnly ? this.readOnlyTextStyle : this.textStyle;
    }

    /**
     * The style of the mask characters. The disabled and read-only styles take precedence over the mask
     * style.
     */
    private TextStyle currentMaskStyle() {
        if (!isEnabled()) {
            return this.disabledTextStyle;
        }
        return this.readOnly ? this.readOnlyTextStyle : this.maskStyle;
    }

    @Override
    protected void onPointerPress(PointerButtonEvent event) {
        if (event.button() == MouseButton.LEFT && isEnabled()) {
            // The x passed on is shifted by the left padding so the editor gets a position
            // relative to the content.
            this.editor.press(event, event.localX() - this.textPadding.left());
            this.editor.settle();
        }
    }

    @Override
    protected void onDragStart(DragEvent event) {
        dragTo(event);
    }

    @Override
    protected void onDrag(DragEvent event) {
        dragTo(event);
    }

    /**
     * Shared by drag start and drag so both steps move the selection the same way; drags with
     * three or more clicks leave the selection as the press set it.
     */
    private void dragTo(DragEvent event) {
        if (event.button() != MouseButton.LEFT || !isEnabled() || event.clicks() >= 3) {
            return;
        }
        this.editor.drag(event, event.localX() - this.textPadding.left());
        this.editor.settle();
    }

    @Override
    protected void onFocusGained(FocusEvent event) {
        // The editor is told whether to select everything and whether a press caused the focus.
        this.editor.focusGained(this.selectAllOnFocus, isFocusFromPress());
        // Focus from a press is settled by the press handling.
        if (!isFocusFromPress()) {
            this.editor.settle();
        }
    }

    @Override
    protected void onFocusLost(FocusEvent event) {
        // The editor loses focus first; setRevealed then reports REVEALED only if the text was
        // shown.
        this.editor.focusLost();
        // Leaving the field hides the secret again.
        setRevealed(false);
    }

    @Override
    protected void onKey(KeyEvent event) {
        if (!event.action().isDown() || !isEnabled()) {
            return;
        }

        final Key key = event.key();
        final Modifiers modifiers = event.modifiers();

        // SUBMIT is an intent, not a mutation, so it is allowed on a read-only field.
        if (key.isEnter() && event.action() == KeyAction.PRESS) {
            // Taken before the request, so Enter is consumed only when something listens for
            // SUBMIT or SUBMITTED; SUBMITTED is reported only when the request is granted.
            final boolean heard = isHandled(SUBMIT) || isHandled(SUBMITTED);
            if (request(SUBMIT)) {
                report(SUBMITTED);
            }
            if (heard) {
                event.consume();
            }
            return;
        }

        // Alt+F8 toggles the reveal.
        if (key == Key.F8 && modifiers.alt() && !modifiers.control()) {
            // Only PRESS toggles, so key repeats do not flip the reveal back and forth; every
            // other down action of Alt+F8 is still consumed.
            if (event.action() == KeyAction.PRESS) {
                userToggleReveal();
            }
            event.consume();
            return;
        }

        // Printable keys carry their text on the char input; consume them so no other handler acts on them.
        final boolean handled = this.editor.key(key, modifiers, event.shortcutModifier());
        // editor.key reports whether it acted; keys that will type a character are consumed even
        // when it did not.
        if (handled || TextEditor.typesCharacter(key, modifiers)) {
            event.consume();
        }
        // Settles after every down key that reaches the editor, whether or not it acted.
        this.editor.settle();
    }

    @Override
    protected void onChar(CharEvent event) {
        // Every char event is consumed, even when Editing.type refuses it for being read-only,
        // filtered or full.
        this.editor.type(event.codePoint());
        this.editor.settle();
        event.consume();
    }

    /** Re-derive trust and notify, after a mutation the editor has already applied. */
    private void userEdited(boolean replacedAll, int before) {
        // A partial edit of content set from code keeps it unrevealable. After setPassword "abc",
        // typing d at the end leaves fromCode true; selecting all and typing, or deleting
        // everything, clears it.
        if (replacedAll || this.buffer.isEmpty()) {
            this.fromCode = false;
        }
        changed(before);
    }

    /** The shared change tail: notify the editor, drop drawn copies, sync the eye, report and validate. */
    private void changed(int before) {
        // Order: the editor learns of the move, drawn copies go, the eye resyncs, MODIFIED reports
        // the new and old code-point lengths, and validation is checked last against the new
        // content.
        this.editor.moved();
        forgetDrawn();
        this.eye.sync();
        if (isHandled(MODIFIED)) {
            report(MODIFIED, length(), before);
        }
        this.validity.check();
    }

    private boolean replacesAll(int start, int end) {
        // The end > 0 test keeps an empty range on an empty buffer from counting. With a buffer of
        // 3 chars: (0, 3) is true, (0, 2) is false, and (0, 0) on an empty buffer is false.
        return start == 0 && end == this.buffer.length() && end > 0;
    }

    @Override
    protected Object snapshotState() {
        // Records the length, caret, anchor, cap and reveal flag, but never the content itself.
        return new PasswordTextBox.State(length(), this.editor.caret(), this.editor.anchor(), this.maxLength, this.revealed);
    }

    /**
     * Package-private access to the live buffer, not a copy.
     */
    SecretBuffer secretBuffer() {
        return this.buffer;
    }

    /**
     * Adapts the editing machinery to the field's buffer and rules: typing, pasting and deleting honour the
     * filter, max length and read-only flag and ask for {@code MODIFY}; copy and undo are refused.
     */
    private final class Editing implements LineEditor.Owner {

        @Override
        public Environment environment() {
            return PasswordTextBoxImpl.this.environment();
        }

        @Override
        public void repaintAfter(long millis) {
            PasswordTextBoxImpl.this.repaintAfter(millis);
        }

        @Override
        public boolean isReadOnly() {
            return PasswordTextBoxImpl.this.readOnly;
        }

        @Override
        public boolean allowsCopy() {
            // Refuses copying at the editor level, in addition to the empty copy callback below.
            return false;
        }

        @Override
        public float layoutText(TextMetrics metrics) {
            final PasswordTextBoxImpl box = PasswordTextBoxImpl.this;
            // drawnCount and shownX are reset before anything else, so the position methods below
            // never use a table from earlier content.
            final int count = box.length();
            box.drawnCount = count;
            box.shownX = null;
            if (count == 0) {
                box.drawn = null;
                box.drawnWidth = 0f;
                return 0f;
            }

            if (box.revealed) {
                // Shown state: the real text, with a boundary x for every code point so a surrogate pair
                // is never split.
                final TextStyle style = shownStyle();
                final String shown = box.buffer.reveal();
                final float[] boundaries = new float[count + 1];
                float x = 0f;
                // Each boundary is the running sum of code points measured alone, so shownX[k] is
                // the x after the first k code points; for "ab" it is [0, w(a), w(a) + w(b)].
                // drawnWidth below measures the whole string at once and may differ from the last
                // boundary.
                for (int i = 0, k = 0; i < shown.length(); ) {
                    final int next = i + Character.charCount(shown.codePointAt(i));
                    x += metrics.width(new TextSpan(shown.substring(i, next), style));
                    boundaries[++k] = x;
                    i = next;
                }
                box.drawn = new TextSpan(shown, style);
                box.shownX = boundaries;
            } else {
                // Mask state: one mask character per code point, all of equal width.
                box.drawn = new TextSpan(Character.toString(box.maskCodePoint).repeat(count), box.currentMaskStyle());
            }

            box.drawnWidth = metrics.width(box.drawn);
            return box.drawnWidth;
        }

        @Override
        public float xForIndex(TextMetrics metrics, int index) {
            final PasswordTextBoxImpl box = PasswordTextBoxImpl.this;
            // The index is a char offset; it is turned into a code-point count and capped at
            // drawnCount.
            if (index == 0 || box.drawnCount == 0) {
                return 0f;
            }
            final int k = Math.min(box.drawnCount, box.buffer.codePointCount(0, index));
            if (box.shownX != null) {
                return box.shownX[k];
            }
            // Mask characters share one width.
            return box.drawnWidth * k / box.drawnCount;
        }

        @Override
        public int indexForX(TextMetrics metrics, float x) {
            final PasswordTextBoxImpl box = PasswordTextBoxImpl.this;
            final int count = box.drawnCount;
            if (count == 0) {
                return 0;
            }
            int k;
            // Finds the first boundary at or past x and picks the nearer of it and the one before,
            // with ties going to the later one. With boundaries [0, 10, 20] and x 14: 14 - 10 = 4
            // < 20 - 14 = 6, so k is 1. An x past every boundary keeps k at count.
            if (box.shownX != null) {
                // The boundary nearest to x.
                k = count;
                for (int i = 1; i <= count; i++) {
                    if (box.shownX[i] >= x) {
                        k = x - box.shownX[i - 1] < box.shownX[i] - x ? i - 1 : i;
                        break;
                    }
                }
            } else {
                // Mask state: width 30, count 3, x 14 gives round(1.4) = 1. A negative x rounds to
                // a negative k, which the clamp below raises to 0.
                k = Math.round(x * count / box.drawnWidth);
            }
            // The code-point result is turned back into a char offset, so the caret never lands
            // inside a surrogate pair.
            return box.buffer.offsetByCodePoints(0, Math.max(0, Math.min(count, k)));
        }

        @Override
        public void drawText(Painter painter, float originX, float left, float y, TextStyle style) {
            final PasswordTextBoxImpl box = PasswordTextBoxImpl.this;
            // An empty field draws only the placeholder, at the left of the text area rather than
            // at originX.
            if (box.buffer.isEmpty()) {
                // The placeholder, unless the look hides it while focused.
                if (!box.placeholderLine.isEmpty() && !(box.look.hidePlaceholder() && box.isFocused())) {
                    box.placeholderLine.draw(painter, left, y);
                }
                return;
            }
            // Nothing is drawn before layoutText has built the span.
            if (box.drawn == null) {
                return;
            }
            // A null style means an unselected draw; a non-null style is the selection style.
            if (style == null) {
                painter.text(box.drawn, originX, y);
                return;
            }
            // Selection: a restyled wrapper around the drawn string itself, kept until the drawn span or the
            // style changes.
            if (box.selectedDrawnFor != box.drawn || box.selectedDrawn.style() != style) {
                box.selectedDrawn = new TextSpan(box.drawn.text(), style);
                box.selectedDrawnFor = box.drawn;
            }
            painter.text(box.selectedDrawn, originX, y);
        }

        @Override
        public float placeholderWidth() {
            return PasswordTextBoxImpl.this.placeholderLine.width();
        }

        @Override
        public boolean rightToLeft() {
            return PasswordTextBoxImpl.this.isRightToLeft();
        }

        @Override
        public void selectAll() {
            // Goes through the outer selectAll so the editor is also settled.
            PasswordTextBoxImpl.this.selectAll();
        }

        @Override
        public void type(int start, int end, int codePoint) {
            final PasswordTextBoxImpl box = PasswordTextBoxImpl.this;
            // Refused silently, without asking for MODIFY, when read-only or when the filter
            // rejects the code point.
            if (box.readOnly || (box.filter != null && !box.filter.test(codePoint))) {
                return;
            }
            final int before = box.length();
            // Nothing to do when full with no selection, or when the selection already holds the typed
            // code point.
            final boolean fits = before - box.buffer.codePointCount(start, end) < box.maxLength;
            if ((!fits && start == end) || (fits && box.buffer.holds(start, end, codePoint))) {
                return;
            }

            // The MODIFY request comes only after the cheap checks, so no-op input never reaches
            // listeners.
            if (!box.request(TextEntry.MODIFY)) {
                return;
            }

            // Decided before the delete, while the range still describes the old content.
            final boolean all = box.replacesAll(start, end);
            box.buffer.delete(start, end);
            int caret = start;
            // A code point that does not fit over a selection only deletes the selection.
            if (fits) {
                box.buffer.insertCodePoint(start, codePoint);
                // The caret advances by one char, or by two for a supplementary code point.
                caret += Character.charCount(codePoint);
            }
            box.editor.place(caret);
            box.userEdited(all, before);
        }

        @Override
        public void delete(int start, int end, EditHistory.Kind kind) {
            final PasswordTextBoxImpl box = PasswordTextBoxImpl.this;
            // Read-only fields refuse deletion before any MODIFY request is made.
            if (box.readOnly || !box.request(TextEntry.MODIFY)) {
                return;
            }
            final int before = box.length();
            final boolean all = box.replacesAll(start, end);
            box.buffer.delete(start, end);
            // The caret lands where the deleted range began.
            box.editor.place(start);
            box.userEdited(all, before);
        }

        @Override
        public void paste(int start, int end) {
            final PasswordTextBoxImpl box = PasswordTextBoxImpl.this;
            if (box.readOnly) {
                return;
            }
            final Optional<String> clipboard = box.environment().clipboardText();
            if (clipboard.isEmpty()) {
                return;
            }
            // Line breaks are removed first; a clipboard holding only line breaks pastes nothing.
            final String text = FieldText.withoutLineBreaks(clipboard.get());
            if (text.isEmpty()) {
                return;
            }
            // A single untypeable or filtered code point refuses the whole paste rather than part
            // of it.
            if (!text.codePoints().allMatch(FieldText::isTypeable)
                    || (box.filter != null && !text.codePoints().allMatch(box.filter))) {
                return;
            }

            final int before = box.length();
            // Computed in long so a cap near Integer.MAX_VALUE cannot overflow. With maxLength 8,
            // length 6 and a 2-code-point selection, pasting 4 gives 8 and passes; pasting 5 gives
            // 9 and is refused whole, not truncated.
            if ((long) before - box.buffer.codePointCount(start, end)
                    + text.codePointCount(0, text.length()) > box.maxLength) {
                return;
            }
            // Pasting what the selection already holds changes nothing.
            if (box.buffer.holds(start, end, text)) {
                return;
            }

            if (!box.request(TextEntry.MODIFY)) {
                return;
            }
            final boolean all = box.replacesAll(start, end);
            box.buffer.delete(start, end);
            box.buffer.insert(start, text);
            // text.length() counts chars, so the caret stays a char offset after the pasted text.
            box.editor.place(start + text.length());
            box.userEdited(all, before);
        }

        @Override
        public void copy(int start, int end) {
            // Secrets never reach the clipboard.
        }

        @Override
        public boolean undo() {
            // No edit history is kept.
            return false;
        }

        @Override
        public boolean redo() {
            return false;
        }

        @Override
        public void beforeMove() {
        }

        @Override
        public void caretMoved(int previousAnchor, int previousCaret, int anchor, int caret) {
            final PasswordTextBoxImpl box = PasswordTextBoxImpl.this;
            // Reported with the new and previous anchor and caret pairs, only when a handler is
            // registered.
            if (box.isHandled(TextEntry.CARET_MOVED)) {
                box.report(TextEntry.CARET_MOVED, new TextEntry.Caret(anchor, caret), new TextEntry.Caret(previousAnchor, previousCaret));
            }
        }
    }

    /**
     * The reveal toggle: an eye drawn from rectangles in the theme's text colors, unless the theme supplies
     * a {@code passwordbox.reveal*} paint for the state (normal/hovered/active/disabled; active means
     * revealed). While revealed a slash crosses the eye.
     *
     * <p>A left press cancels the field's own press handling; a left click toggles the reveal.
     */
    private static final class RevealEye extends BuiltInComponent<RevealEye> implements HasCursor<RevealEye>, HasTooltip<RevealEye> {

        /**
         * The eye on the design grid, one {@code [row, first column, end column]} run per entry.
         */
        private static final int[][] EYE = {
                {1, 3, 6},
                {2, 1, 3}, {2, 6, 8},
                {3, 0, 1}, {3, 3, 6}, {3, 8, 9},
                {4, 0, 1}, {4, 3, 6}, {4, 8, 9},
                {5, 0, 1}, {5, 3, 6}, {5, 8, 9},
                {6, 1, 3}, {6, 6, 8},
                {7, 3, 6},
        };

        /** The design grid the runs above live on. */
        private static final int GRID = 9;

        /**
         * The eye reads the field's state directly for its visibility, tooltip and painting.
         */
        private final PasswordTextBoxImpl box;
        /**
         * Built once so sync can compare the current tooltip by reference and leave an unchanged
         * one alone.
         */
        private final Tooltip show;
        private final Tooltip hide;

        /**
         * A null paint means the eye is drawn from grid rects; reveal and revealActive have no
         * fallback, while hovered and disabled fall back to reveal.
         */
        private Paint reveal;
        private Paint revealHovered;
        private Paint revealActive;
        private Paint revealDisabled;
        /**
         * Colors for the drawn eye, taken from the theme's text, disabled and placeholder styles.
         */
        private int placeholderColor;
        private int textColor;
        private int disabledColor;
        /**
         * The bounds eyeRects and slashRects were built for; layoutEye runs again only when these
         * change.
         */
        private Rect drawnFor;
        private Rect[] eyeRects;
        private Rect[] slashRects;

        RevealEye(ComponentFactoryImpl ui, PasswordTextBoxImpl box) {
            super(ui);
            this.box = box;
            this.show = Tooltip.text(Text.translatable("strata.password.show"));
            this.hide = Tooltip.text(Text.translatable("strata.password.hide"));
            this.eyeRects = new Rect[0];
            this.slashRects = new Rect[0];

            // An arrow cursor over the eye rather than the field's text cursor.
            setCursor(CursorKind.ARROW);
            setAnchor(Anchor.FILL);
        }

        /** Shows the eye while there is content, and offers the show tooltip only when the user may reveal. */
        void sync() {
            // The eye shows whenever there is content and reveal is allowed, even for content set
            // from code; that case gets no tooltip, while revealed text always gets the hide
            // tooltip.
            setVisible(this.box.revealable && !this.box.buffer.isEmpty());
            final Tooltip wanted = this.box.revealed ? this.hide
                    : (this.box.revealable && !this.box.buffer.isEmpty() && !this.box.fromCode ? this.show : null);
            if (tooltip().orElse(null) != wanted) {
                if (wanted == null) {
                    clearTooltip();
                } else {
                    setTooltip(wanted);
                }
            }
        }

        @Override
        protected void onApplyTheme(Theme theme) {
            this.reveal = theme.paint("passwordbox.reveal").orElse(null);
            this.revealHovered = theme.paint("passwordbox.reveal.hovered").orElse(this.reveal);
            this.revealActive = theme.paint("passwordbox.reveal.active").orElse(null);
            this.revealDisabled = theme.paint("passwordbox.reveal.disabled").orElse(this.reveal);

            final TextStyle text = theme.textStyleOr("textbox.text", TextStyle.DEFAULT);
            final TextStyle disabled = theme.textStyleOr("textbox.text.disabled", text);
            this.textColor = text.color();
            this.disabledColor = disabled.color();
            this.placeholderColor = theme.textStyleOr("textbox.placeholder", disabled).color();
        }

        @Override
        protected Size measure(MeasureContext ctx, float availableWidth, float availableHeight) {
            // Relies on the field's measure having set lineHeight before measuring the eye, which
            // it does.
            return new Size(this.box.lineHeight, this.box.lineHeight);
        }

        @Override
        protected void paint(Painter painter, Rect bounds) {
            // Nothing is painted while the field is disabled, even though the eye may still be
            // visible.
            if (!this.box.isEnabled()) {
                return;
            }
            // Checked first, so text revealed by code shows the struck eye even when the user
            // could not have revealed it.
            if (this.box.revealed) {
                // Revealed: the struck-through eye in the text color.
                paintOr(painter, bounds, this.revealActive, this.textColor, true);
            } else if (!this.box.userMayReveal()) {
                // The user may not reveal, e.g. for content set from code: a greyed eye.
                paintOr(painter, bounds, this.revealDisabled, this.disabledColor, false);
            } else if (isHovered()) {
                paintOr(painter, bounds, this.revealHovered, this.textColor, false);
            } else {
                // Resting reads faint, in the placeholder color.
                paintOr(painter, bounds, this.reveal, this.placeholderColor, false);
            }
        }

        /**
         * Paints {@code paint} when the theme set one; otherwise draws the eye (with the slash when
         * {@code slash}) in {@code color} as grid rects on whole-pixel cells.
         */
        private void paintOr(Painter painter, Rect bounds, Paint paint, int color, boolean slash) {
            if (paint != null) {
                // A theme paint fills the whole bounds; the slash is then not drawn.
                paint.paint(painter, bounds);
                return;
            }
            if (!bounds.equals(this.drawnFor)) {
                layoutEye(bounds);
            }
            for (final Rect rect : this.eyeRects) {
                painter.fill(rect, color);
            }
            if (slash) {
                for (final Rect rect : this.slashRects) {
                    painter.fill(rect, color);
                }
            }
        }

        private void layoutEye(Rect bounds) {
            this.drawnFor = bounds;
            // Example: bounds 20 by 20 give size 20, cell floor(20 / 9) = 2, a grid of 18 and an
            // offset of floor(1) = 1. Bounds smaller than 9 still use cells of 1, so the grid
            // spills past them with a negative offset.
            final float size = Math.min(bounds.width(), bounds.height());
            final float cell = Math.max(1f, (float) Math.floor(size / GRID));
            final float x = bounds.x() + (float) Math.floor((bounds.width() - cell * GRID) * 0.5f);
            final float y = bounds.y() + (float) Math.floor((bounds.height() - cell * GRID) * 0.5f);
            this.eyeRects = new Rect[EYE.length];
            for (int i = 0; i < EYE.length; i++) {
                final int[] run = EYE[i];
                // Each run becomes one rect: column start times cell across, row times cell down,
                // a width of the run's column span and the height of one cell.
                this.eyeRects[i] = new Rect(x + run[1] * cell, y + run[0] * cell, (run[2] - run[1]) * cell, cell);
            }
            this.slashRects = new Rect[GRID];
            // The slash is one cell per step down the diagonal from the top-left to the
            // bottom-right of the grid, GRID cells in all.
            for (int i = 0; i < GRID; i++) {
                this.slashRects[i] = new Rect(x + i * cell, y + i * cell, cell, cell);
            }
        }

        @Override
        protected void onPointerPress(PointerButtonEvent event) {
            if (event.button() == MouseButton.LEFT) {
                // Consumed after cancelling so the press goes no further.
                this.box.editor.cancelPress();
                event.consume();
            }
        }

        @Override
        protected void onClick(PointerButtonEvent event) {
            if (event.button() == MouseButton.LEFT) {
                // Goes through the same enabled, revealable and userMayReveal checks and the
                // REVEAL request as Alt+F8.
                this.box.userToggleReveal();
                event.consume();
            }
        }
    }
}
