/*
 * A button that shows caption and icon content next to a down arrow, and opens a popup below
 * itself. ButtonContent holds the text, icon, padding and theme styles and does the content
 * measuring and drawing, while this class adds the arrow, popup ownership and the open flag. The
 * button and its popup are linked both ways: setPopup makes this button the popup's holder, and
 * the popup calls popupClosed to clear the flag and report CLOSED. Clicks, keys and mnemonics go
 * through an OPEN request, while open() skips it.
 */
package org.renvebex.strata.core.control.button;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.control.attribute.popup.Popup;
import org.renvebex.strata.api.control.button.DropDownButton;
import org.renvebex.strata.api.control.button.IconPlacement;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.visual.Visual;
import org.renvebex.strata.core.control.CorePopup;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.MnemonicTarget;
import org.renvebex.strata.core.text.TextLine;

public final class DropDownButtonImpl extends BuiltInComponent<DropDownButton> implements DropDownButton, CorePopup.Holder, MnemonicTarget {

    private final ButtonContent content;
    /**
     * When non-null, it is also a CorePopup and a Component whose holder is this button.
     */
    private Popup<?> popup;
    /**
     * Set only in openPopup once the popup reports it is open; cleared by popupClosed and
     * setPopup.
     */
    private boolean open;
    private Paint arrow;
    private final RectCache contentArea = new RectCache();
    private final Rings.Arrow arrowLines = new Rings.Arrow();

    public DropDownButtonImpl(final ComponentFactoryImpl ui, final Text text) {
        super(ui);
        this.content = new ButtonContent(text);
        this.arrow = Paint.NONE;
        setCursor(CursorKind.HAND);
        setMinSize(ButtonImpl.MIN_WIDTH, 0f);
    }

    public Text text() {
        return this.content.text();
    }

    @Override
    public DropDownButton setText(final Text text) {
        this.content.setText(text);
        invalidateLayout();
        return this;
    }

    public DropDownButton setTextPadding(final Insets padding) {
        this.content.setTextPadding(Objects.requireNonNull(padding, "padding"));
        invalidateLayout();
        return this;
    }

    public DropDownButton clearTextPadding() {
        this.content.setTextPadding(null);
        invalidateLayout();
        return this;
    }

    public Optional<SpriteId> iconSprite() {
        return Optional.ofNullable(this.content.iconSprite());
    }

    public Optional<Visual> iconVisual() {
        return Optional.ofNullable(this.content.iconVisual());
    }

    @Override
    public DropDownButton setIcon(final SpriteId sprite) {
        this.content.setIcon(sprite);
        invalidateLayout();
        return this;
    }

    @Override
    public DropDownButton setIcon(final Visual visual) {
        this.content.setIcon(visual);
        invalidateLayout();
        return this;
    }

    @Override
    public DropDownButton clearIcon() {
        this.content.clearIcon();
        invalidateLayout();
        return this;
    }

    public float iconWidth() {
        return this.content.iconWidth();
    }

    public float iconHeight() {
        return this.content.iconHeight();
    }

    @Override
    public DropDownButton setIconSize(final float width, final float height) {
        this.content.setIconSize(width, height);
        invalidateLayout();
        return this;
    }

    public IconPlacement iconPlacement() {
        return this.content.placement();
    }

    public DropDownButton setIconPlacement(final IconPlacement placement) {
        this.content.setPlacement(placement);
        invalidateLayout();
        return this;
    }

    public HorizontalAlignment captionAlignment() {
        return this.content.alignment();
    }

    /**
     * Alignment only moves the caption inside the existing size, so a repaint is enough.
     */
    public DropDownButton setCaptionAlignment(final HorizontalAlignment alignment) {
        this.content.setAlignment(alignment);
        repaint();
        return this;
    }

    public Optional<Popup<?>> popup() {
        return Optional.ofNullable(this.popup);
    }

    /**
     * Passing the current popup does nothing. All checks run before any state changes, so a
     * rejected popup leaves the old one attached. null detaches the current popup.
     */
    public DropDownButton setPopup(final Popup<?> popup) {
        if (popup == this.popup) {
            return this;
        }
        if (popup != null) {
            if (!(popup instanceof CorePopup next) || !(popup instanceof Component<?> component)) {
                throw new IllegalArgumentException(popup + " is not a Strata popup");
            }
            nodeOf(component);
            if (next.holder() != null) {
                throw new IllegalArgumentException(popup + " already belongs to another drop-down button");
            }
            next.setHolder(this);
        }
        final Popup<?> old = this.popup;
        // The old popup is closed while it still names this button as its holder, and is then
        // detached.
        if (old != null) {
            old.close();
            ((CorePopup) old).setHolder(null);
        }
        // the new popup starts out closed
        this.open = false;
        this.popup = popup;
        return this;
    }

    public boolean isOpen() {
        return this.open;
    }

    /**
     * Opens directly with no OPEN request, as if it came from the pointer.
     */
    @Override
    public DropDownButton open() {
        if (canOpen()) {
            openPopup(false);
        }
        return this;
    }

    /**
     * Only asks the popup to close; the open flag stays set until popupClosed runs.
     */
    @Override
    public DropDownButton close() {
        if (this.open) {
            this.popup.close();
        }
        return this;
    }

    /**
     * The guard keeps a second call from reporting CLOSED twice.
     */
    @Override
    public void popupClosed() {
        if (this.open) {
            this.open = false;
            report(CLOSED);
        }
    }

    /**
     * True only when not already open, attached, enabled and holding a CorePopup that says it can
     * open.
     */
    private boolean canOpen() {
        return !this.open && isAttached() && isEnabled() && this.popup instanceof CorePopup core && core.canOpen();
    }

    // re-checks after the request, which may have disabled the button or taken the popup
    private void userOpen(final boolean fromKeyboard) {
        if (canOpen() && request(OPEN) && canOpen()) {
            openPopup(fromKeyboard);
        }
    }

    /**
     * The flag and the OPENED report depend on the popup actually being open after openBelow, so a
     * popup that fails to show leaves the button closed.
     */
    private void openPopup(final boolean fromKeyboard) {
        ((CorePopup) this.popup).openBelow(bounds(), fromKeyboard);
        if (this.popup.isOpen()) {
            this.open = true;
            report(OPENED);
        }
    }

    @Override
    protected void onDisabled() {
        close();
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return ButtonContent.REQUIRED;
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.content.applyTheme(theme);
        this.arrow = theme.paintOr("dropdown.arrow", Paint.NONE);
    }

    @Override
    protected Size measureMinimum(final MeasureContext context) {
        return measure(context, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    }

    /**
     * Width is content plus a 4-unit gap, the arrow's long side and horizontal padding. Example:
     * content 50 and padding 6 on each side give 50 + 4 + ARROW_LONG + 12. Height is the larger of
     * the content and the arrow's short side, plus vertical padding, and never below MIN_HEIGHT.
     */
    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        this.content.measure(context.text(), false);
        final Insets padding = this.content.padding(false);
        return new Size(this.content.contentWidth() + 4f + Rings.ARROW_LONG + padding.horizontal(),
                Math.max(ButtonImpl.MIN_HEIGHT, Math.max(this.content.contentHeight(), Rings.ARROW_SHORT)
                        + padding.vertical()));
    }

    @Override
    protected float baseline() {
        return this.content.baseline(desiredHeight(), this.content.padding(false));
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        final ButtonContent content = this.content;
        final boolean enabled = isEnabled();
        // an open popup keeps the pressed face
        content.face(enabled, this.open || (isPressed() && isHovered()), isHovered() || isFocusVisible()).paint(painter, bounds);
        if (isFocusVisible()) {
            content.paintFocusRing(painter, bounds);
        }
        final Insets padding = content.padding(false);
        final float innerY = bounds.y() + padding.top();
        final float innerHeight = bounds.height() - padding.vertical();
        final TextLine shown = enabled ? content.caption : content.disabledCaption;
        // The mnemonic is marked only when the host root shows mnemonics.
        final TextLine marked = hostRoot() != null && hostRoot().showsMnemonics() ? content.marked(shown) : shown;
        final boolean rightToLeft = isRightToLeft();
        // room kept beside the caption for the arrow
        final float beside = 11f;
        // The content area gives up 11 units on the arrow side. Example: x 0 and width 100 give an
        // area of 0..89 left to right, and 11..100 right to left, where the arrow sits on the
        // left.
        if (content.paintContent(painter, this.contentArea.at(rightToLeft ? bounds.x() + beside : bounds.x(), bounds.y(), bounds.width() - beside, bounds.height()), padding,
                enabled, marked, environment().millis(), rightToLeft)) {
            repaintNextFrame();
        }
        // Left to right, the arrow is inset from the right edge by the right padding. Right to
        // left, it sits the same padding in from the left edge.
        final float arrowX = rightToLeft ? bounds.x() + padding.right() : bounds.right() - padding.right() - Rings.ARROW_LONG;
        // Centres the arrow's short side in the height inside the padding.
        final float arrowY = innerY + (innerHeight - Rings.ARROW_SHORT) * 0.5f;
        // The themed arrow paint is used only when enabled and set. Otherwise the arrow takes the
        // current text colour, so a disabled arrow matches the disabled caption.
        if (enabled && this.arrow != Paint.NONE) {
            this.arrowLines.down(painter, this.arrow, arrowX, arrowY);
        } else {
            this.arrowLines.down(painter, enabled ? content.textStyle.color() : content.disabledTextStyle.color(), arrowX, arrowY);
        }
    }

    // a left click toggles the popup
    @Override
    protected void onClick(final PointerButtonEvent event) {
        // A click while open closes the popup directly, with no request. Only opening goes through
        // userOpen.
        if (event.button() != MouseButton.LEFT || !isEnabled()) {
            return;
        }
        if (this.open) {
            close();
        } else {
            userOpen(false);
        }
        event.consume();
    }

    // Enter, Space or Alt+Down opens the popup
    @Override
    protected void onKey(final KeyEvent event) {
        if (event.action() != KeyAction.PRESS || !isEnabled()) {
            return;
        }
        final Key key = event.key();
        // && binds tighter than ||, so Alt is needed only with Down.
        if (key.isEnter() || key == Key.SPACE || key == Key.DOWN && event.modifiers().alt()) {
            userOpen(true);
            event.consume();
        }
    }

    @Override
    public boolean hasMnemonic(final int mnemonic) {
        // Compares against the mnemonic held by the button content.
        return this.content.mnemonic() == mnemonic;
    }

    @Override
    public void activateMnemonic(final int mnemonic) {
        // Takes the same path as Enter, opening as if from the keyboard.
        userOpen(true);
    }

    @Override
    protected Object snapshotState() {
        // Captures only the text and the open flag.
        return new DropDownButton.State(this.content.text(), this.open);
    }

}
