/*
 * A message bar that paints a severity-coloured background, an accent strip, an optional icon,
 * wrapped title and message text, an optional action component and a close control. Setters store
 * state and call invalidateLayout; measure then lays text lines out relative to the content
 * origin, arrange turns those offsets into absolute draw positions and places the child
 * components, and paint draws from the arrange results, so the three must run in that order. The
 * action and close button are children only while the bar is open, and closing clears them. The
 * nested close button sends clicks and Enter or Space back to the bar, which asks for an
 * InfoBar.CLOSE request before closing.
 */
package org.renvebex.strata.core.control.display;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.control.display.InfoBar;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.VerticalAlignment;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.Node;
import org.renvebex.strata.core.text.RichText;
import org.renvebex.strata.core.text.TextLine;

public final class InfoBarImpl extends BuiltInComposite<InfoBar> implements InfoBar {

    /**
     * Used when the theme gives no "infobar.padding" insets.
     */
    public static final Insets DEFAULT_PADDING = new Insets(6, 4, 6, 4);
    /**
     * Spacing between the icon, title, message, action and close button, and between wrapped text
     * and an action placed below it.
     */
    public static final float GAP = 4;
    /**
     * Fixed width that CloseButton reports from measure, whatever the width of its glyph.
     */
    public static final float CLOSE_WIDTH = 12;
    private static final Set<String> REQUIRED = Set.of("infobar.background");
    /**
     * Read by Severity.ordinal(), so the order of these keys must match the order of the Severity
     * constants; ACCENTS and ICONS follow the same rule.
     */
    private static final String[] BACKGROUNDS = {"infobar.background.info", "infobar.background.success",
            "infobar.background.warning", "infobar.background.error"};
    private static final String[] ACCENTS = {"infobar.accent.info", "infobar.accent.success", "infobar.accent.warning",
            "infobar.accent.error"};
    private static final String[] ICONS = {"infobar.icon.info", "infobar.icon.success", "infobar.icon.warning",
            "infobar.icon.error"};

    private final ComponentFactoryImpl ui;
    /**
     * One instance for the bar's lifetime, added as a child or removed according to open and
     * closable.
     */
    private final CloseButton closeButton;
    private Severity severity;
    private Text title;
    private Text text;
    private Component<?> action;
    private boolean closable;
    private boolean iconShown;
    private boolean open;

    /**
     * Filled by onApplyTheme and indexed by severity ordinal, like accents and icons.
     */
    private final Paint[] backgrounds;
    private final Paint[] accents;
    /**
     * A null entry means that severity has no icon, which makes measure set iconSize to 0.
     */
    private final Paint[] icons;
    private TextStyle titleStyle;
    private TextStyle textStyle;
    private TextStyle closeStyle;
    private TextStyle closeHoveredStyle;
    private Paint focusRing;
    private Insets padding;

    /**
     * Filled by measure through place(); lineX and lineY hold offsets from the content origin at
     * the same index, so all three lists always have the same length.
     */
    private final List<TextLine> lines;
    private final List<Float> lineX;
    private final List<Float> lineY;
    private float iconSize;
    private float iconY;
    private float actionX;
    private float actionY;
    private float closeY;
    /**
     * Absolute positions computed by arrange from lineX and lineY; reallocated only when the line
     * count changes.
     */
    private float[] drawX;
    private float[] drawY;
    private Rect accentRect;
    private Rect iconRect;

    public InfoBarImpl(final ComponentFactoryImpl ui) {
        super(ui);
        this.ui = ui;
        this.severity = Severity.INFO;
        this.title = Text.empty();
        this.text = Text.empty();
        this.closable = true;
        this.iconShown = true;
        this.open = true;
        // Filled with Paint.NONE so paint never meets a null background or accent before a theme
        // has been applied.
        this.backgrounds = new Paint[]{Paint.NONE, Paint.NONE, Paint.NONE, Paint.NONE};
        this.accents = new Paint[]{Paint.NONE, Paint.NONE, Paint.NONE, Paint.NONE};
        this.icons = new Paint[4];
        this.titleStyle = TextStyle.DEFAULT;
        this.textStyle = TextStyle.DEFAULT;
        this.closeStyle = TextStyle.DEFAULT;
        this.closeHoveredStyle = TextStyle.DEFAULT;
        this.focusRing = Paint.NONE;
        this.padding = DEFAULT_PADDING;
        this.lines = new ArrayList<>();
        this.lineX = new ArrayList<>();
        this.lineY = new ArrayList<>();
        this.drawX = new float[0];
        this.drawY = new float[0];
        this.accentRect = Rect.ZERO;
        this.iconRect = Rect.ZERO;
        // Open and closable both start true, so the close button starts out as a child.
        this.closeButton = new CloseButton(ui, this);
        super.addChild(this.closeButton);
        setAlignment(HorizontalAlignment.STRETCH, VerticalAlignment.TOP);
    }

    public Severity severity() {
        return this.severity;
    }

    public InfoBar setSeverity(final Severity severity) {
        this.severity = Objects.requireNonNull(severity, "severity");
        invalidateLayout();
        return this;
    }

    public Text title() {
        return this.title;
    }

    @Override
    public InfoBar setTitle(final Text title) {
        this.title = Objects.requireNonNull(title, "title");
        invalidateLayout();
        return this;
    }

    public Text text() {
        return this.text;
    }

    @Override
    public InfoBar setText(final Text message) {
        this.text = Objects.requireNonNull(message, "message");
        invalidateLayout();
        return this;
    }

    public Optional<Component<?>> action() {
        return Optional.ofNullable(this.action);
    }

    /**
     * Only a component that is outside any tree may be attached; the old action is detached only
     * while open, because a closed bar holds no children.
     */
    public InfoBar setAction(final Component<?> action) {
        if (action == this.action) {
            return this;
        }
        if (action != null) {
            final Node node = nodeOf(action);
            if (node.parentNode() != null || node.root() != null) {
                throw new IllegalArgumentException(action + " is already part of a tree");
            }
        }
        if (this.action != null && this.open) {
            super.removeChild(this.action);
        }
        this.action = action;
        if (action != null && this.open) {
            // The close button is removed and added again so that it stays after the action in
            // child order.
            super.removeChild(this.closeButton);
            addContent(action);
            if (this.closable) {
                super.addChild(this.closeButton);
            }
        }
        invalidateLayout();
        return this;
    }

    /**
     * Wraps the callback in a link-style button whose PRESSED event runs it, then attaches it like
     * any other action.
     */
    public InfoBar setAction(final Text caption, final Runnable action) {
        Objects.requireNonNull(action, "action");
        final Button button = this.ui.button(caption).setLink(true);
        button.onEvent(Button.PRESSED, event -> action.run());
        return setAction(button);
    }

    public boolean isClosable() {
        return this.closable;
    }

    /**
     * The child list changes only while open; when closed, open() adds the close button later if
     * closable is still true.
     */
    public InfoBar setClosable(final boolean closable) {
        if (this.closable != closable) {
            this.closable = closable;
            if (this.open) {
                if (closable) {
                    super.addChild(this.closeButton);
                } else {
                    super.removeChild(this.closeButton);
                }
            }
            invalidateLayout();
        }
        return this;
    }

    public boolean isIconShown() {
        return this.iconShown;
    }

    public InfoBar setIconShown(final boolean shown) {
        this.iconShown = shown;
        invalidateLayout();
        return this;
    }

    public boolean isOpen() {
        return this.open;
    }

    @Override
    public InfoBar open() {
        // Returns early when already open, so OPENED is never reported twice.
        if (this.open) {
            return this;
        }
        this.open = true;
        // The action is added before the close button, keeping the same child order that setAction
        // sets up.
        if (this.action != null) {
            addContent(this.action);
        }
        if (this.closable) {
            super.addChild(this.closeButton);
        }
        invalidateLayout();
        report(InfoBar.OPENED);
        return this;
    }

    @Override
    public InfoBar close() {
        if (!this.open) {
            return this;
        }
        this.open = false;
        // Removes both children, but the action field is kept so a later open() can attach it
        // again; this path does not ask for InfoBar.CLOSE, only userClose does.
        clearChildren();
        invalidateLayout();
        report(InfoBar.CLOSED);
        return this;
    }

    /** Honours {@link InfoBar#CLOSE} for a user dismissal, then closes. */
    void userClose() {
        if (this.open && isEnabled() && request(InfoBar.CLOSE)) {
            close();
        }
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return REQUIRED;
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        final Paint background = theme.paintOr("infobar.background", Paint.NONE);
        for (int i = 0; i < 4; i++) {
            this.backgrounds[i] = theme.paintOr(BACKGROUNDS[i], background);
            this.accents[i] = theme.paintOr(ACCENTS[i], Paint.NONE);
            final Paint icon = theme.paintOr(ICONS[i], Paint.NONE);
            this.icons[i] = icon.equals(Paint.NONE) ? null : icon;
        }
        this.textStyle = theme.textStyleOr("infobar.text", TextStyle.DEFAULT);
        // Unless themed, the title uses the message style in bold; the close styles fall back to
        // the window close styles, then to the message style or the normal close style.
        this.titleStyle = theme.textStyleOr("infobar.title", this.textStyle.withBold(true));
        this.closeStyle = theme.textStyleOr("infobar.close", theme.textStyleOr("window.close", this.textStyle));
        this.closeHoveredStyle = theme.textStyleOr("infobar.close.hovered", theme.textStyleOr("window.close.hovered", this.closeStyle));
        this.focusRing = theme.paintOr("button.focus", Paint.NONE);
        this.padding = theme.insetsOr("infobar.padding", DEFAULT_PADDING);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        this.lines.clear();
        this.lineX.clear();
        this.lineY.clear();
        // A closed bar takes no space, and its emptied line lists leave paint with nothing to
        // draw.
        if (!this.open) {
            return new Size(0, 0);
        }
        final TextMetrics metrics = context.text();
        final float lineHeight = metrics.lineHeight(this.textStyle);
        // The icon is a square one text line high, or 0 when it is hidden or has no paint for this
        // severity.
        this.iconSize = (this.iconShown && this.icons[this.severity.ordinal()] != null) ? lineHeight : 0;
        final Size close = this.closable ? context.measure(this.closeButton, Float.POSITIVE_INFINITY, availableHeight) : Size.ZERO;
        // Space set aside for the icon and close button, each with its GAP; these figures feed
        // both the single-row width and the wrap width.
        final float left = this.iconSize > 0 ? this.iconSize + GAP : 0;
        final float right = this.closable ? GAP + close.width() : 0;
        // Horizontal chrome is the 1 + 2 accent strip, which arrange draws at the same width, plus
        // the left and right padding.
        final float chrome = 1 + 2 + padding.horizontal();
        final List<TextSpan> titleRuns = this.title.isEmpty() ? List.of() : this.title.resolve(this.titleStyle);
        final List<TextSpan> textRuns = this.text.isEmpty() ? List.of() : this.text.resolve(this.textStyle);
        // Wrapping at infinite width shows how many lines each block needs when width is not a
        // constraint; only blocks of one such line can share a row.
        final List<List<TextSpan>> titleWhole = titleRuns.isEmpty() ? List.of()
                : RichText.wrap(titleRuns, Float.POSITIVE_INFINITY, metrics);
        final List<List<TextSpan>> textWhole = textRuns.isEmpty() ? List.of()
                : RichText.wrap(textRuns, Float.POSITIVE_INFINITY, metrics);
        Size actionSize = this.action == null ? Size.ZERO : context.measure(this.action, Float.POSITIVE_INFINITY, availableHeight);
        // A block that is a single line centres its action beside it; one that wraps pins it below.
        final TextLine titleLine = titleWhole.size() == 1 ? TextLine.of(titleWhole.getFirst(), this.titleStyle, metrics) : null;
        final TextLine textLine = textWhole.size() == 1 ? TextLine.of(textWhole.getFirst(), this.textStyle, metrics) : null;
        // Example: left 20, right 16, title 50, message 100 and action 40 give three parts and two
        // gaps of 4, so oneLine is 234; with padding.horizontal() of 12, chrome is 15 and the row
        // fits only when availableWidth is at least 249.
        float oneLine = left + right;
        int parts = 0;
        if (titleLine != null) {
            oneLine += titleLine.width();
            parts++;
        }
        if (textLine != null) {
            oneLine += textLine.width();
            parts++;
        }
        if (this.action != null) {
            oneLine += actionSize.width();
            parts++;
        }
        oneLine += GAP * Math.max(0, parts - 1);
        final boolean single = titleWhole.size() <= 1 && textWhole.size() <= 1
                && (Float.isInfinite(availableWidth) || chrome + oneLine <= availableWidth);
        final float height;
        final float width;
        if (single) {
            // The row is as tall as its tallest item; with no title, message or action it still
            // takes one line height so an empty bar does not collapse.
            height = Math.max(Math.max(Math.max(titleLine == null ? 0 : titleLine.height(), textLine == null ? 0 : textLine.height()),
                    Math.max(actionSize.height(), close.height())), Math.max(this.iconSize, parts == 0 ? lineHeight : 0));
            float x = left;
            if (titleLine != null) {
                place(titleLine, x, (height - titleLine.height()) * 0.5f);
                x += titleLine.width() + GAP;
            }
            if (textLine != null) {
                place(textLine, x, (height - textLine.height()) * 0.5f);
                x += textLine.width() + GAP;
            }
            // x already includes the trailing GAP after the last text block, or is left when there
            // is none.
            this.actionX = x;
            this.actionY = (height - actionSize.height()) * 0.5f;
            this.closeY = (height - close.height()) * 0.5f;
            this.iconY = (height - this.iconSize) * 0.5f;
            // A single row reports its natural width, not availableWidth.
            width = chrome + oneLine;
        } else {
            // Several lines: wrap every block to the columns left over, stacked under each other, with
            // the action placed below them.
            final boolean unbounded = Float.isInfinite(availableWidth);
            // Width left for text between the icon and close columns, clamped at 0 when the chrome
            // alone is too wide.
            final float wrapAt = Math.max(0, availableWidth - chrome - left - right);
            final List<List<TextSpan>> titleLines = unbounded || titleRuns.isEmpty() ? titleWhole
                    : RichText.wrap(titleRuns, wrapAt, metrics);
            final List<List<TextSpan>> textLines = unbounded || textRuns.isEmpty() ? textWhole
                    : RichText.wrap(textRuns, wrapAt, metrics);
            float y = 0;
            // Starting from the action's width keeps an unbounded column at least as wide as the
            // action.
            float widest = actionSize.width();
            for (final List<TextSpan> line : titleLines) {
                final TextLine made = TextLine.of(line, this.titleStyle, metrics);
                place(made, left, y);
                y += made.height();
                widest = Math.max(widest, made.width());
            }
            for (final List<TextSpan> line : textLines) {
                final TextLine made = TextLine.of(line, this.textStyle, metrics);
                place(made, left, y);
                y += made.height();
                widest = Math.max(widest, made.width());
            }
            final float column = unbounded ? widest : wrapAt;
            if (this.action != null) {
                // The action is measured again with the column width, since it sits below the text
                // and no longer shares a row.
                actionSize = context.measure(this.action, column, availableHeight);
                this.actionX = left;
                // The GAP is added only when text is above the action.
                this.actionY = y > 0 ? y + GAP : 0;
                y = this.actionY + actionSize.height();
            }
            // Icon and close straddle the first line, vertically centred on it.
            final float first = this.lines.isEmpty() ? lineHeight : this.lines.getFirst().height();
            this.closeY = Math.max(0, (first - close.height()) * 0.5f);
            this.iconY = Math.max(0, (first - this.iconSize) * 0.5f);
            // The height covers the stacked text and action and the first-line icon and close
            // button, whichever reaches lower.
            height = Math.max(y, Math.max(this.closeY + close.height(), this.iconY + this.iconSize));
            // With a bounded width the bar fills it; unbounded, it is as wide as its widest line
            // plus the icon and close columns and chrome.
            width = unbounded ? chrome + left + column + right : availableWidth;
        }
        // Vertical padding is added here; horizontal padding is already inside width through
        // chrome.
        return new Size(width, height + this.padding.vertical());
    }

    private void place(final TextLine line, final float x, final float y) {
        this.lines.add(line);
        this.lineX.add(x);
        this.lineY.add(y);
    }

    @Override
    protected void arrange(final ArrangeContext context, final Rect bounds) {
        if (!this.open) {
            return;
        }
        // The content origin uses the same accent width and left padding that measure counted in
        // chrome.
        final float left = bounds.x() + 1 + 2 + this.padding.left();
        final float top = bounds.y() + this.padding.top();
        final int count = this.lines.size();
        if (this.drawX.length != count) {
            this.drawX = new float[count];
            this.drawY = new float[count];
        }
        for (int i = 0; i < count; i++) {
            this.drawX[i] = left + this.lineX.get(i);
            this.drawY[i] = top + this.lineY.get(i);
        }
        // The accent strip covers the full height at the bar's left edge.
        this.accentRect = new Rect(bounds.x(), bounds.y(), 1 + 2, bounds.height());
        this.iconRect = new Rect(left, top + this.iconY, this.iconSize, this.iconSize);
        if (this.action != null) {
            final Size size = context.outerSize(this.action);
            context.arrange(this.action, new Rect(left + this.actionX, top + this.actionY, size.width(), size.height()));
        }
        if (this.closable) {
            final Size size = context.outerSize(this.closeButton);
            // The close button is pinned to the right edge inside the padding; measure supplies
            // only its vertical offset.
            context.arrange(this.closeButton,
                    new Rect(bounds.right() - this.padding.right() - size.width(), top + this.closeY, size.width(), size.height()));
        }
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        if (!this.open) {
            return;
        }
        final int index = this.severity.ordinal();
        this.backgrounds[index].paint(painter, bounds);
        this.accents[index].paint(painter, this.accentRect);
        if (this.iconSize > 0 && this.icons[index] != null) {
            this.icons[index].paint(painter, this.iconRect);
        }
        for (int i = 0; i < this.lines.size(); i++) {
            this.lines.get(i).draw(painter, this.drawX[i], this.drawY[i]);
        }
    }

    @Override
    protected Object snapshotState() {
        // The snapshot records severity, title, text and open state; closable, icon visibility and
        // the action are not part of it.
        return new InfoBar.State(this.severity, this.title, this.text, this.open);
    }

    /**
     * The bar's own dismiss control: a themed "x" that hands the dismissal back to the bar, so
     * an {@link InfoBar#CLOSE} request can cancel it. It handles pointer and keyboard triggers directly.
     */
    private static final class CloseButton extends BuiltInComponent<CloseButton> implements Focusable<CloseButton>,
            HasCursor<CloseButton>, HasTooltip<CloseButton> {

        /**
         * The close button reads closeStyle, closeHoveredStyle and focusRing from this bar, so it
         * follows the bar's theme.
         */
        private final InfoBarImpl bar;
        private TextLine normal;
        private TextLine hovered;

        CloseButton(final ComponentFactoryImpl ui, final InfoBarImpl bar) {
            super(ui);
            this.bar = bar;
            this.normal = TextLine.EMPTY;
            this.hovered = TextLine.EMPTY;
            setCursor(CursorKind.HAND);
            setTooltip(Tooltip.text(Text.translatable("strata.button.close")));
        }

        @Override
        protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
            final Text x = Text.of("x");
            this.normal = TextLine.of(x, this.bar.closeStyle, context.text());
            this.hovered = TextLine.of(x, this.bar.closeHoveredStyle, context.text());
            return new Size(CLOSE_WIDTH, Math.max(this.normal.height(), this.hovered.height()));
        }

        @Override
        protected void paint(final Painter painter, final Rect bounds) {
            // Keyboard focus shows the same hovered look as the pointer does.
            final TextLine line = isHovered() || isFocusVisible() ? this.hovered : this.normal;
            line.draw(painter, bounds.x() + (bounds.width() - line.width()) * 0.5f,
                    bounds.y() + (bounds.height() - line.height()) * 0.5f);
            // A focus ring is drawn only when the theme supplies "button.focus".
            if (isFocusVisible() && !this.bar.focusRing.equals(Paint.NONE)) {
                Rings.paint(painter, this.bar.focusRing, bounds);
            }
        }

        @Override
        protected void onClick(final PointerButtonEvent event) {
            // Only the left button closes the bar; other buttons are left unconsumed for other
            // handlers.
            if (event.button() == MouseButton.LEFT) {
                this.bar.userClose();
                event.consume();
            }
        }

        @Override
        protected void onKey(final KeyEvent event) {
            // Only a key press counts, so releasing Enter or Space does not close the bar a second
            // time.
            if (event.action() == KeyAction.PRESS && (event.key().isEnter() || event.key() == Key.SPACE)) {
                this.bar.userClose();
                event.consume();
            }
        }
    }
}
