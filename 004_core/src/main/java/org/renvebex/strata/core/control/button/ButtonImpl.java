/*
 * A clickable button that keeps its caption, icon, mnemonic and face paints in a ButtonContent and
 * adds a link mode, an optional command, and the default and cancel flags used by dialogs. Pointer
 * presses and clicks go through an Activation; keys, mnemonics and pressForUser call userPress
 * directly. userPress asks for permission with a PRESS request, then reports PRESSED and runs the
 * command, while press() skips that request. Setters that change caption, padding, icon or link
 * mode invalidate layout, and measure adds padding to the measured content and applies MIN_HEIGHT
 * unless the button is a link.
 */
package org.renvebex.strata.core.control.button;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.control.button.IconPlacement;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.visual.Visual;
import org.renvebex.strata.core.control.Activation;
import org.renvebex.strata.core.control.Commands;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.DialogButton;
import org.renvebex.strata.core.node.MnemonicTarget;
import org.renvebex.strata.core.text.TextLine;

public final class ButtonImpl extends BuiltInComponent<Button> implements Button, DialogButton, MnemonicTarget {

    public static final float ICON_GAP = 4;
    public static final Insets DEFAULT_PADDING = Insets.of(8.0f, 5.0f);
    public static final Insets DEFAULT_ICON_PADDING = Insets.of(2.0f);

    /** Minimum size of a framed (non-link) button. */
    public static final float MIN_HEIGHT = 20;
    /**
     * setLink compares the current minimum width against this value to tell whether the minimum
     * size is still the default one.
     */
    public static final float MIN_WIDTH = 20;

    // Caption, icon, mnemonic and face state plus their painting.
    private final ButtonContent content;

    /**
     * Receives pointer presses and clicks and calls userPress for the left button, asking
     * activatesOnPress whether to act on press or on click.
     */
    private final Activation activation;

    /**
     * When true, no face or focus ring is painted, MIN_HEIGHT is not applied, link padding is
     * used, and the hovered caption shows while lit.
     */
    private boolean link;
    private Command.Action command;
    private boolean isDefault;
    private boolean cancel;

    public ButtonImpl(ComponentFactoryImpl ui, Text text) {
        super(ui);
        this.content = new ButtonContent(text);
        this.activation = Activation.leftButton(this::activatesOnPress, this::userPress);
        setCursor(CursorKind.HAND);
        // Only the width gets a floor; the zero minimum height is part of the default that setLink
        // checks for.
        setMinSize(MIN_WIDTH, 0.0f);
    }

    public Text text() { return this.content.text(); }

    @Override
    public Button setText(final Text text) {
        this.content.setText(text);
        this.invalidateLayout();
        return this;
    }

    public Button setTextPadding(final Insets padding) {
        this.content.setTextPadding(Objects.requireNonNull(padding, "padding"));
        this.invalidateLayout();
        return this;
    }

    public Button clearTextPadding() {
        this.content.setTextPadding(null);
        this.invalidateLayout();
        return this;
    }

    public Optional<SpriteId> iconSprite() { return Optional.ofNullable(this.content.iconSprite()); }

    public Optional<Visual> iconVisual() { return Optional.ofNullable(this.content.iconVisual()); }

    @Override
    public Button setIcon(final SpriteId sprite) {
        this.content.setIcon(sprite);
        invalidateLayout();
        return this;
    }

    @Override
    public Button setIcon(final Visual visual) {
        this.content.setIcon(visual);
        invalidateLayout();
        return this;
    }

    @Override
    public Button clearIcon() {
        this.content.clearIcon();
        invalidateLayout();
        return this;
    }

    public float iconWidth() { return this.content.iconWidth(); }

    public float iconHeight() { return this.content.iconHeight(); }

    @Override
    public Button setIconSize(final float width, final float height) {
        this.content.setIconSize(width, height);
        invalidateLayout();
        return this;
    }

    public IconPlacement iconPlacement() { return this.content.placement(); }

    public Button setIconPlacement(final IconPlacement placement) {
        this.content.setPlacement(placement);
        invalidateLayout();
        return this;
    }

    public HorizontalAlignment captionAlignment() { return this.content.alignment(); }

    public Button setCaptionAlignment(final HorizontalAlignment alignment) {
        this.content.setAlignment(alignment);
        // Unlike the other setters this requests a repaint only, so the measured size stays as it
        // was.
        repaint();
        return this;
    }

    public boolean isLink() { return this.link; }

    @Override
    public Button setLink(final boolean link) {
        // A link drops the framed-button minimum width; a custom minimum size is left alone.
        if (link != this.link && this.minWidth() == (this.link ? 0 : MIN_WIDTH) && this.minHeight() == 0) {
            // Example: a framed button still at its default minimum (20, 0) becomes a link with
            // minimum (0, 0); one given a custom minimum of (50, 0) keeps it, because 50 differs
            // from 20.
            this.setMinSize(link ? 0 : MIN_WIDTH, 0);
        }
        this.link = link;
        invalidateLayout();
        return this;
    }

    /**
     * Performs the button's action without asking for permission: if enabled,
     * {@code PRESSED} is reported and the {@link #command()} is run.
     */
    public void press() {
        // A disabled button ignores the call: no PRESSED event and no command run.
        if (this.isEnabled()) {
            this.report(PRESSED);
            this.runCommand();
        }
    }

    private void userPress() {
        // A false answer to the PRESS request vetoes the press. PRESSED is reported before the
        // command runs.
        if (this.isEnabled() && this.request(PRESS)) {
            this.report(PRESSED);
            this.runCommand();
        }
    }

    private void runCommand() {
        // The command may be null when none was set; the node's causes are passed along with it.
        Commands.run(this.node().causes(), this.command);
    }

    @Override
    public boolean isDefault() { return this.isDefault; }

    @Override
    public Button setDefault(final boolean isDefault) {
        // Only paint reads this: the default face replaces the normal face.
        this.isDefault = isDefault;
        return this;
    }

    @Override
    public boolean isCancel() { return this.cancel; }

    @Override
    public Button setCancel(final boolean cancel) {
        this.cancel = cancel;
        return this;
    }

    @Override
    public void pressForUser() {
        // Goes through the same permission path as a user click.
        this.userPress();
    }

    @Override
    public boolean hasMnemonic(final int mnemonic) {
        // A match needs the mnemonic to equal the one held by the content.
        return this.content.mnemonic() == mnemonic;
    }

    @Override
    public void activateMnemonic(final int mnemonic) {
        // The argument is not checked here; any activation presses the button through userPress.
        this.userPress();
    }

    public Optional<Command.Action> command() { return Optional.ofNullable(this.command); }

    @Override
    public Button setCommand(final Command.Action command) {
        this.command = command;
        // Links the node to the new command as well as storing it.
        Commands.follow(this.node(), command);
        return this;
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return ButtonContent.REQUIRED;
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.content.applyTheme(theme);
    }

    @Override
    protected Size measureMinimum(final MeasureContext context) {
        // Measuring with unbounded space makes the minimum size equal to the natural size.
        return this.measure(context, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        // The content must be measured for the current link mode before contentWidth and
        // contentHeight are read below.
        this.content.measure(context.text(), this.link);
        final Insets padding = this.content.padding(this.link);
        final float height = this.content.contentHeight() + padding.vertical();
        // Example: content 40 by 8 with padding 16 horizontal and 10 vertical gives 56 by 18,
        // which a framed button raises to 56 by 20 while a link keeps 18.
        return new Size(this.content.contentWidth() + padding.horizontal(),
            this.link ? height : Math.max(MIN_HEIGHT, height));
    }

    @Override
    protected float baseline() { return this.content.baseline(this.desiredHeight(), this.content.padding(this.link)); }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        final ButtonContent content = this.content;
        final boolean enabled = this.isEnabled();
        final boolean lit = this.isHovered() || this.isFocusVisible();
        if (!this.link) {
            // The pressed face shows only while the pointer is still over the button. The default
            // face stands in for the normal face alone, so hover, pressed and disabled faces still
            // win on a default button.
            final Paint face = content.face(enabled, this.isPressed() && this.isHovered(), lit);
            (this.isDefault && face == content.normal ? content.defaultFace : face).paint(painter, bounds);
            if (this.isFocusVisible()) {
                content.paintFocusRing(painter, bounds);
            }
        }
        // Disabled wins over everything; the hovered caption is used only for a lit link.
        TextLine shown = !enabled
            ? content.disabledCaption
            : this.link && lit ? content.hoveredCaption : content.caption;
        // Mark the mnemonic while the host root shows mnemonics.
        if (this.hostRoot() != null && this.hostRoot().showsMnemonics()) {
            shown = content.marked(shown);
        }
        // The painter gets the current clock time, and a true result asks for a repaint on the
        // next frame.
        if (content.paintContent(painter, bounds, content.padding(this.link), enabled,
                shown, this.environment().millis(), this.isRightToLeft())) {
            this.repaintNextFrame();
        }
    }

    @Override
    protected void onPointerPress(final PointerButtonEvent event) { this.activation.press(event); }

    @Override
    protected void onClick(final PointerButtonEvent event) { this.activation.click(event); }

    /**
     * Keys bypass the Activation object and call userPress through Activation.key.
     */
    @Override
    protected void onKey(final KeyEvent event) { Activation.key(event, this::userPress); }

    /**
     * The snapshot records only the caption text.
     */
    @Override
    protected Object snapshotState() { return new Button.State(this.content.text()); }
}
