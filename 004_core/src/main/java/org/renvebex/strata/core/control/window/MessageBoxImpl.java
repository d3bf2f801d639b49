package org.renvebex.strata.core.control.window;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.popup.Closable;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.control.display.InfoBar;
import org.renvebex.strata.api.control.display.Label;
import org.renvebex.strata.api.control.window.MessageBox;
import org.renvebex.strata.api.control.window.Window;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.layout.StackPanel;
import org.renvebex.strata.api.layout.VerticalAlignment;
import org.renvebex.strata.api.overlay.Overlay;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Adoption;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.ContainerNode;
import org.renvebex.strata.core.node.InitialFocus;

/**
 * Core implementation of {@link MessageBox}. A built-in composite holding a {@link Window} whose
 * content is a column with the message (beside an optional severity icon), optional custom content
 * and a row of buttons. A button press or a user close requests {@link MessageBox#ANSWER}; once a
 * non-null answer comes back it is reported through {@link MessageBox#ANSWERED}, exactly once. When
 * the box is released unanswered, the {@link #dismissResult() dismiss} result is reported. The
 * window's close button is shown only when the theme's {@code messagebox.close} metric is nonzero.
 * Buttons take their captions from the {@link MessageBox.Result}, with {@link #setButtonText}
 * overrides.
 */
public final class MessageBoxImpl extends BuiltInComposite<MessageBox> implements MessageBox, InitialFocus {

    /**
     * Theme paint key of each severity icon, in {@link InfoBar.Severity} ordinal order.
     */
    private static final String[] ICONS = {
        "messagebox.icon.info",
        "messagebox.icon.success",
        "messagebox.icon.warning",
        "messagebox.icon.error"
    };

    /**
     * Fallback paint key of each severity icon when the theme declares no message box icon: the info
     * bar's icon of the same severity.
     */
    private static final String[] INFO_BAR_ICONS = {
        "infobar.icon.info",
        "infobar.icon.success",
        "infobar.icon.warning",
        "infobar.icon.error"
    };

    /**
     * Pixel width of each button when the theme declares none.
     */
    public static final float BUTTON_WIDTH = 64;

    /**
     * Gap in pixels between the message icon and the message text.
     */
    public static final float ICON_GAP = 8;

    public static final Insets DEFAULT_PADDING = Insets.of(4);
    private final ComponentFactoryImpl ui;
    private final WindowImpl window;

    /**
     * The buttons by result, in row order; assembled by {@link #setButtons}.
     */
    private final Map<Result, Button> buttons;

    /**
     * The caption overrides installed by {@link #setButtonText}, kept so a later {@link #setButtons}
     * can carry them onto the rebuilt buttons.
     */
    private final Map<Result, Text> captions;
    /**
     * The message label, kept so {@link #onApplyTheme} can center and size the message in place.
     */
    private final Label text;
    /**
     * The button row; {@code setButtons} fills it and {@code sizeButtons} aligns it and sizes its buttons.
     */
    private final StackPanel row;
    /**
     * The message-box column: the message row over the button row, inside the window.
     */
    private final StackPanel column;
    /**
     * The message row: the severity icon beside the message.
     */
    private final StackPanel messageRow;
    /**
     * The severity icon beside the message; hidden until {@link #setSeverity} picks one.
     */
    private final SeverityIcon icon;
    /**
     * Theme paint of every severity's icon, in {@link InfoBar.Severity} ordinal order; a {@code null}
     * slot shows no icon for that severity.
     */
    private final Paint[] icons;
    /**
     * The button results in row order and the result a dismissal reports; both set by {@link #setButtons}.
     */
    private List<Result> results;
    /**
     * The result reported when the box closes without a button answer; setButtons always sets it
     * and it is never null.
     */
    private Result dismiss;
    /**
     * The message severity, or {@code null} for none; drives the icon in {@link #showIcon()}.
     */
    private InfoBar.Severity severity;
    /**
     * The message's custom content, between the text and the button row; {@link #setContent}.
     */
    private Component<?> content;
    /**
     * The default-button choice, or {@code null} to take the first button.
     */
    private Result defaultResult;
    /**
     * Whether a result has been reported; only the first one is.
     */
    private boolean done;
    /**
     * The message text column's pixel width; {@link #onApplyTheme} reads {@code messagebox.message.width}.
     */
    private float messageWidth = 280;
    /**
     * Each button's pixel width; {@code onApplyTheme} reads {@code messagebox.button.width}. Zero means
     * equal split — each button takes an equal share of {@link #messageWidth}.
     */
    private float buttonWidth = BUTTON_WIDTH;
    /**
     * Clamp on the equal-split width; {@code messagebox.button.width.maximum}. Zero leaves the split
     * unclamped. Has effect only when {@link #buttonWidth} is zero.
     */
    private float buttonWidthMaximum;

    public MessageBoxImpl(ComponentFactoryImpl ui, Text title, Text message, Buttons buttons) {
        super(ui);
        this.ui = ui;
        this.buttons = new LinkedHashMap<>();
        this.captions = new HashMap<>();
        // One slot per severity value. Slots stay null until the first onApplyTheme, so a severity
        // set before theming shows no icon.
        this.icons = new Paint[InfoBar.Severity.values().length];
        // Wrapped and capped in width so a long message takes several lines; onApplyTheme may center it.
        this.text = ui.label(message).setWrap(true);
        this.text.setMaxSize(280, Float.POSITIVE_INFINITY);
        // Right-aligned; sizeButtons centers the row when the buttons share the message width.
        this.row = ui.stackPanel(Orientation.HORIZONTAL).setSpacing(4);
        this.row.setAlignment(HorizontalAlignment.RIGHT, VerticalAlignment.TOP);
        // This must follow the assignment of text and row, because setButtons fills the row and
        // sizeButtons sizes the text. It also sets results and dismiss before anything reads them.
        setButtons(buttons);
        this.icon = new SeverityIcon(ui);
        this.icon.setVisible(false); // a severity-less message reads as plain text
        this.messageRow = ui.stackPanel(Orientation.HORIZONTAL).setSpacing(ICON_GAP).add(this.icon).add(this.text);
        this.messageRow.setAlignment(HorizontalAlignment.STRETCH, VerticalAlignment.TOP);
        this.column = ui.stackPanel().setSpacing(ICON_GAP).setPadding(DEFAULT_PADDING)
            .add(this.messageRow).add(this.row);
        this.column.setAlignment(HorizontalAlignment.STRETCH, VerticalAlignment.TOP);
        this.window = new WindowImpl(ui, title);
        this.window.add(this.column);
        // The window fills the box.
        this.window.setAnchor(Anchor.FILL);
        // A closed window reports the dismissal; the done latch idles it once a result was reported.
        this.window.onEvent(Closable.CLOSED, event -> finish(this.dismiss));
        // The x does not close the window itself: pressing it requests the dismiss answer, after which the
        // hook closes the window for real (the done path in userDismiss).
        this.window.setUserCloseHook(this::userDismiss);
        addChild(this.window);
        // The box is centered in whatever bounds it is given. Its size comes from measuring the
        // window.
        setAnchor(Anchor.CENTER);
    }

    @Override
    protected void onApplyTheme(Theme theme) {
        // Layout metrics: the padding, spacing, message width, button width cap and gap are theme
        // properties, defaulting to the constants. The close-button switch and the message alignment follow
        // messagebox.close and messagebox.message.center.
        this.column.setPadding(theme.insetsOr("messagebox.padding", DEFAULT_PADDING));
        // Negative theme metrics are clamped to zero here and in the lines below, so sizeButtons
        // never sees a negative width or gap.
        this.column.setSpacing(Math.max(0, theme.metricOr("messagebox.spacing", ICON_GAP)));
        this.messageWidth = Math.max(0, theme.metricOr("messagebox.message.width", 280));
        this.buttonWidth = Math.max(0, theme.metricOr("messagebox.button.width", BUTTON_WIDTH));
        // The default of 0 leaves the equal split unclamped.
        this.buttonWidthMaximum = Math.max(0, theme.metricOr("messagebox.button.width.maximum", 0));
        this.row.setSpacing(Math.max(0, theme.metricOr("messagebox.button.gap", 4)));
        // Any nonzero metric centers the message, and a missing one keeps it left-aligned.
        this.text.setTextAlignment(theme.metricOr("messagebox.message.center", 0) != 0
            ? HorizontalAlignment.CENTER
            : HorizontalAlignment.LEFT);
        // The default of 1 shows the close button when the theme does not declare
        // messagebox.close.
        this.window.setCloseButtonShown(theme.metricOr("messagebox.close", 1) != 0);
        // The loop runs over ICONS, so the lengths of ICONS, INFO_BAR_ICONS and icons must agree,
        // or this indexes out of bounds.
        for (int i = 0; i < ICONS.length; i++) {
            // Prefer the message box key, fall back to the info bar icon key.
            // No paint under either key shows no icon for that severity.
            Paint paint = theme.paintOr(ICONS[i], theme.paintOr(INFO_BAR_ICONS[i], Paint.NONE));
            // Paint.NONE is stored as null so that showIcon treats "no paint" and "no severity"
            // the same way and hides the icon.
            this.icons[i] = paint.equals(Paint.NONE) ? null : paint;
        }
        // Show just the chosen severity's icon.
        showIcon();
        // Theme widths may have changed, so the text and every button are resized again.
        sizeButtons();
    }

    /**
     * Shows the icon matching the current {@link #severity}, or hides the icon when no severity is set.
     */
    private void showIcon() {
        // The severity ordinal indexes icons, so the ICONS and INFO_BAR_ICONS tables must list as
        // many keys as InfoBar.Severity has values, in ordinal order.
        Paint paint = this.severity == null ? null : this.icons[this.severity.ordinal()];
        this.icon.paint = paint == null ? Paint.NONE : paint;
        this.icon.setVisible(paint != null);
    }

    /**
     * Sizes the message text, aligns the button row and sizes every button from the theme metrics.
     */
    private void sizeButtons() {
        // If buttonWidth is positive, every button takes that width. Otherwise the buttons share the
        // message width, and the text takes that width as its minimum.
        boolean share = this.buttonWidth <= 0;
        this.text.setMaxSize(this.messageWidth, Float.POSITIVE_INFINITY);
        // When sharing, the text is at least as wide as the message width, so the button row and
        // the message line up.
        this.text.setMinSize(share ? this.messageWidth : 0, 0);

        // A shared row spans the message width and is centered under it. Fixed-width buttons sit
        // at the right.
        this.row.setAlignment(share ? HorizontalAlignment.CENTER : HorizontalAlignment.RIGHT, VerticalAlignment.TOP);
        int count = this.buttons.size();
        float width = this.buttonWidth;
        if (share && count > 0) {
            // Equal split: the share of the message width minus the gaps between the buttons, clamped to
            // the cap when one is declared.
            width = (this.messageWidth - this.row.spacing() * (count - 1)) / count;
            if (this.buttonWidthMaximum > 0) {
                width = Math.min(width, this.buttonWidthMaximum);
            }
        }
        // Floor the width so equal buttons stay equal in whole pixels.
        for (Button button : this.buttons.values()) {
            // Flooring keeps the buttons equal in whole pixels. The zero floor matters when the
            // gaps alone exceed the message width, because the split then comes out negative.
            button.setWidth(Math.max(0, (float) Math.floor(width)));
        }
    }

    @Override
    public Window window() {
        return this.window;
    }

    @Override
    public Text title() {
        return this.window.title();
    }

    @Override
    public MessageBox setTitle(Text title) {
        this.window.setTitle(title);
        return this;
    }

    @Override
    public Text text() {
        return this.text.text();
    }

    @Override
    public MessageBox setText(Text message) {
        this.text.setText(message);
        return this;
    }

    @Override
    public List<Result> results() {
        return this.results;
    }

    @Override
    public Result dismissResult() {
        return this.dismiss;
    }

    @Override
    public MessageBox setButtons(List<Result> buttonResults, Result dismissResult) {
        Objects.requireNonNull(dismissResult, "dismiss");
        // A copy, so later changes to the caller's list do not reach results. List.copyOf also
        // rejects null elements.
        List<Result> list = List.copyOf(buttonResults);
        if (list.isEmpty()) {
            throw new IllegalArgumentException("A message box needs at least one button");
        }
        // Results key the buttons map, so a duplicate would silently drop a button and leave
        // results and buttons out of step.
        if (new HashSet<>(list).size() != list.size()) {
            throw new IllegalArgumentException("Two buttons have the same result id: " + list);
        }
        this.results = list;
        this.dismiss = dismissResult;
        // The default choice may have named a button that is no longer there; a dangling one is dropped
        // rather than left to latch onto a result that will never be shown.
        if (this.defaultResult != null && !list.contains(this.defaultResult)) {
            this.defaultResult = null;
        }
        // Both the row and the map are cleared so that the old buttons and their press handlers
        // are gone before the rebuild.
        this.row.clear();
        this.buttons.clear();
        for (Result result : list) {
            // A caption set by setButtonText for this result wins over the result's own caption.
            Button button = ui.button(this.captions.getOrDefault(result, result.caption()))
                .onEvent(Button.PRESSED, event -> answer(result));
            // The dismissing button is the cancel button.
            button.setCancel(result.equals(dismiss));
            this.buttons.put(result, button);
            this.row.add(button);
        }
        // This runs after the map is filled, because markDefault walks the buttons. defaultResult
        // was already pruned above, so it names a present button or falls back to the first one.
        markDefault();
        // Every rebuilt button takes the configured width.
        sizeButtons();
        return this;
    }

    @Override
    public Optional<InfoBar.Severity> severity() {
        return Optional.ofNullable(this.severity);
    }

    @Override
    public MessageBox setSeverity(InfoBar.Severity value) {
        this.severity = value;
        showIcon();
        return this;
    }

    @Override
    public Optional<Component<?>> content() {
        return Optional.ofNullable(this.content);
    }

    @Override
    public MessageBox setContent(Component<?> value) {
        // Setting the same content again, including null over null, changes nothing and skips the
        // adoption check.
        if (value == this.content) {
            return this;
        }
        // Foreign branches are rejected before the message tree changes shape, so a refused value leaves
        // the previous content in place. A null value still removes any content that is present.
        if (value != null) {
            Adoption.require(node(), nodeOf(value));
        }
        // The column holds message row, content (optional), button row, in order; the content takes the
        // slot between the message and buttons.
        ContainerNode column = (ContainerNode) nodeOf(this.column);
        if (this.content != null) {
            // The old content is removed first, so the column never holds two contents.
            column.remove(this.content);
        }
        this.content = value;
        if (value != null) {
            // Slot 1 sits between the message row at 0 and the button row, which the removal above
            // has returned to index 1.
            column.insertContent(1, value);
        }
        return this;
    }

    @Override
    public Result defaultResult() {
        // results is never empty once constructed, because setButtons rejects an empty list, so
        // getFirst always has a button to return.
        return this.defaultResult != null ? this.defaultResult : this.results.getFirst();
    }

    @Override
    public MessageBox setDefaultResult(Result result) {
        Objects.requireNonNull(result, "result");
        if (!this.results.contains(result)) {
            throw new IllegalArgumentException(this.results + " has no button for " + result);
        }
        this.defaultResult = result;
        markDefault();
        return this;
    }

    /**
     * Mirrors the default choice onto the buttons, so the one it names answers Enter.
     */
    private void markDefault() {
        Result chosen = defaultResult();
        this.buttons.forEach((result, button) -> button.setDefault(result.equals(chosen)));
    }

    @Override
    public Component<?> initialFocus() {
        // A control reports the aim; installation moves the focus. Every result is in the map, so the
        // lookup never misses.
        return this.buttons.get(defaultResult());
    }

    @Override
    public MessageBox setButtonText(Result result, Text caption) {
        // The caption is kept even when no button shows this result yet, so a later setButtons
        // that adds the result picks it up.
        this.captions.put(Objects.requireNonNull(result, "result"), Objects.requireNonNull(caption, "caption"));
        Button button = this.buttons.get(result);
        if (button != null) {
            button.setText(caption);
        }
        return this;
    }

    /**
     * Requests the pressed button's answer and finishes with it, unless the request yields none.
     */
    private void answer(Result result) {
        // Once done is set, a press sends no further ANSWER request, and a null answer leaves the
        // box open.
        if (!this.done) {
            request(ANSWER, result, answer -> {
                if (answer != null) {
                    finish(answer);
                }
            });
        }
    }

    /**
     * The window's close hook: requests the dismiss answer and, when one comes back, finishes and closes
     * the window. An already answered box just closes its window.
     */
    private void userDismiss() {
        if (this.done) {
            this.window.close();
            return;
        }
        // The window stays open while the answer is pending. A null reply keeps both the box and
        // the window as they are.
        request(ANSWER, this.dismiss, result -> {
            if (result != null) {
                finish(result);
                this.window.close();
            }
        });
    }

    @Override
    protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
        return context.measure(this.window, availableWidth, availableHeight);
    }

    @Override
    protected void arrange(ArrangeContext context, Rect bounds) {
        // Every child gets the full bounds. The only child is the window, which fills the box by
        // its anchor.
        for (Component<?> child : childList()) {
            context.arrange(child, bounds);
        }
    }

    /**
     * Passes the key to the window's escape handling, then lets a plain Enter press the dialog's default
     * button.
     */
    @Override
    protected void onKey(KeyEvent event) {
        // Escape handling runs first, so an Enter that the window marks as handled is not also
        // taken as a default-button press.
        this.window.escape(event);
        // An unhandled, unmodified Enter press presses the window's default button.
        if (!event.isHandled()
            && event.action() == KeyAction.PRESS && event.key().isEnter() && event.modifiers().isEmpty()
            && hostRoot() != null && hostRoot().pressDialogButton(nodeOf(this.window), false)) {
            event.consume();
        }
    }

    /**
     * Reports the result through {@link #ANSWERED}, once, and closes the overlay holding the box while
     * it is still attached.
     */
    private void finish(Result result) {
        // The done latch makes a close event, a release and a button answer all report at most
        // once, whichever comes first.
        if (this.done) {
            return;
        }
        this.done = true;
        // Listeners get the answer before the overlay closes.
        report(ANSWERED, result, result);
        if (isAttached()) {
            // A box that is no longer attached has no overlay left to close, for example when
            // finish runs from onReleased.
            this.ui.overlays().of(this).ifPresent(Overlay::close);
        }
    }

    /**
     * The box was released; reports the dismiss result unless a result was already reported.
     */
    @Override
    protected void onReleased() {
        // When the box was already answered, this does nothing thanks to the done latch.
        finish(this.dismiss);
    }

    /**
     * The severity glyph placed beside the message. Has a fixed 24-pixel size and draws the theme paint
     * chosen by {@link MessageBoxImpl#setSeverity}, hidden when no severity or no paint applies.
     */
    private static final class SeverityIcon extends BuiltInComponent<SeverityIcon> {
        /**
         * The severity glyph to draw; replaced by {@link MessageBoxImpl#showIcon()}.
         */
        private Paint paint = Paint.NONE;

        SeverityIcon(ComponentFactoryImpl ui) {
            super(ui);
        }

        @Override
        protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
            // A fixed 24 by 24 pixels, whatever the paint. When hidden, the message row gives it
            // no room.
            return new Size(24, 24);
        }

        @Override
        protected void paint(Painter painter, Rect bounds) {
            this.paint.paint(painter, bounds);
        }
    }
}
