/*
 * A collapsible section: a header row with a disclosure arrow and either the title text or a
 * header component, and an optional content child. The content becomes a child when the section
 * expands and is removed only after the collapse animation reaches zero. The reveal fraction,
 * driven by a Motion, scales the height that measure reports. measure stores headerHeight,
 * contentHeight and lineHeight, and arrange, childClip and paint read them later, so they rely on
 * a measure pass having run first. A click on the header, Enter or Space, or the mnemonic go
 * through userToggle, which requests EXPAND. setExpanded and toggle change the state directly and
 * report EXPANDED.
 */
package org.renvebex.strata.core.control.pane;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.animation.Animator;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.control.pane.Expander;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Adoption;
import org.renvebex.strata.core.control.Motion;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.MnemonicTarget;
import org.renvebex.strata.core.text.MnemonicLine;
import org.renvebex.strata.core.text.TextLine;

/** The backing of an {@link Expander}, a collapsible section with a header and a body. */
public final class ExpanderImpl extends BuiltInComposite<Expander> implements Expander, MnemonicTarget {

    public static final Insets DEFAULT_HEADER_PADDING = Insets.of(4f, 3f);
    public static final float ARROW_GAP = 4;

    private Insets headerPadding = DEFAULT_HEADER_PADDING;

    private Text title;
    private Component<?> headerComponent;
    private Component<?> content;
    private boolean expanded;
    /**
     * Whether the content is currently a child. It stays while a collapse runs and is
     * removed once the collapse finishes.
     */
    private boolean shown;
    /** How far the content has opened, 0 collapsed to 1 expanded. */
    private float reveal;
    private long animationMillis;
    /**
     * Each animation step is delivered to revealed, which stores the share and relays out.
     */
    private final Motion revealMotion = new Motion(this::revealed);
    /**
     * The content's full measured height from the last measure, which arrange uses while the
     * content is only partly revealed.
     */
    private float contentHeight;
    private final RectCache clipRect = new RectCache();
    private float headerHeight;
    private final RectCache headRect = new RectCache();
    private final Rings.Arrow arrow = new Rings.Arrow();
    /**
     * Starts as NaN, and every comparison with NaN is false, so overHeader is false and the header
     * cannot light up from hover until the first pointer move.
     */
    private float pointerY;

    private Paint header;
    private Paint headerHovered;
    private TextStyle textStyle;
    private TextStyle disabledTextStyle;

    private MnemonicLine span;
    private MnemonicLine disabledSpan;
    private float lineHeight;

    /**
     * The section starts collapsed with no content. The paints and styles are placeholders until
     * onApplyTheme replaces them.
     */
    public ExpanderImpl(final ComponentFactoryImpl ui, final Text title) {
        super(ui);
        this.title = Objects.requireNonNull(title, "title");
        this.header = Paint.NONE;
        this.headerHovered = Paint.NONE;
        this.textStyle = TextStyle.DEFAULT;
        this.disabledTextStyle = TextStyle.DEFAULT;
        this.span = MnemonicLine.EMPTY;
        this.disabledSpan = this.span;
        this.pointerY = Float.NaN;
    }

    public Text title() {
        return this.title;
    }

    @Override
    public Expander setTitle(final Text title) {
        this.title = Objects.requireNonNull(title, "title");
        invalidateLayout();
        return this;
    }

    public Optional<Component<?>> header() {
        return Optional.ofNullable(this.headerComponent);
    }

    public Expander setHeader(final Component<?> header) {
        if (header == this.headerComponent) {
            return this;
        }
        // Adoption is checked before the old header is removed, so a rejected header leaves the
        // current one in place.
        if (header != null) {
            Adoption.require(node(), nodeOf(header));
        }
        if (this.headerComponent != null) {
            removeChild(this.headerComponent);
        }
        this.headerComponent = header;
        if (header != null) {
            // Inserted at index 0 so the header stays ahead of any content child.
            insertContent(0, header);
        }
        invalidateLayout();
        return this;
    }

    public Optional<Component<?>> content() {
        return Optional.ofNullable(this.content);
    }

    public Expander setContent(final Component<?> content) {
        if (content == this.content) {
            return this;
        }
        if (content != null) {
            Adoption.require(node(), nodeOf(content));
        }
        // The old content is a child only while shown, so it is removed only in that case.
        if (this.content != null && this.shown) {
            removeChild(this.content);
        }
        this.content = content;
        // The new content is added at once when the section is expanded, with no animation. If a
        // collapse is still running, the new content is not added and shown becomes false.
        this.shown = content != null && this.expanded;
        if (this.shown) {
            addContent(content);
        }
        invalidateLayout();
        return this;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public Expander setExpanded(final boolean expanded) {
        if (this.expanded == expanded) {
            return this;
        }
        this.expanded = expanded;
        // The content is added before the motion starts, so it can be measured while it opens.
        if (expanded && this.content != null && !this.shown) {
            this.shown = true;
            addContent(this.content);
        }
        final float to = expanded ? 1 : 0;
        // Without content there is no animator. That case, a zero duration, or a reveal already at
        // the target all leave clipping unchanged.
        final Animator animator = this.content != null ? motionAnimator() : null;
        // Clip the content while it moves, so it rolls out from behind the header.
        if (animator != null && this.animationMillis > 0 && this.reveal != to) {
            setChildClipping(true);
        }
        this.revealMotion.move(animator, this.animationMillis, this.reveal, to);
        invalidateLayout();
        // The new value is reported along with the previous one, which is always its negation
        // because equal values returned early.
        report(EXPANDED, expanded, !expanded);
        return this;
    }

    private void revealed(final float share) {
        this.reveal = share;
        // Clipping is turned off only once the motion has stopped at 0 or 1, not while it passes
        // through the ends.
        if (!this.revealMotion.isMoving() && (share == 0 || share == 1)) {
            setChildClipping(false);
        }
        // When a collapse finishes at share 0 and the section is still collapsed, the content
        // stops being a child. If the section was expanded again before the end, the content
        // stays.
        if (share == 0 && !this.expanded && this.shown) {
            this.shown = false;
            if (this.content != null) {
                removeChild(this.content);
            }
        }
        invalidateLayout();
    }

    public Expander toggle() {
        // toggle changes the state directly without asking through request, unlike userToggle.
        if (isEnabled()) {
            setExpanded(!this.expanded);
        }
        return this;
    }

    private void userToggle() {
        if (isEnabled()) {
            request(EXPAND, !this.expanded, expanded -> {
                // A null answer means the change was declined, and the state is left as it is.
                if (expanded != null) {
                    setExpanded(expanded);
                }
            });
        }
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.header = theme.paintOr("expander.header", Paint.NONE);
        // The hovered paint falls back to the plain header paint, and the disabled text style
        // falls back to the normal one.
        this.headerHovered = theme.paintOr("expander.header.hovered", this.header);
        this.textStyle = theme.textStyleOr("expander.text", TextStyle.DEFAULT);
        this.disabledTextStyle = theme.textStyleOr("expander.text.disabled", this.textStyle);
        this.headerPadding = theme.insetsOr("expander.header.padding", DEFAULT_HEADER_PADDING);
        this.animationMillis = Motion.millis(theme, "expander.animation");
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        final TextMetrics metrics = context.text();
        this.span = MnemonicLine.of(this.title, this.textStyle, metrics);
        this.disabledSpan = MnemonicLine.of(this.title, this.disabledTextStyle, metrics);
        // Taking the taller of the two lines keeps the header from changing height when the
        // enabled state changes.
        this.lineHeight = Math.max(this.span.plain().height(), this.disabledSpan.plain().height());

        // The title or header component starts after the left padding, a fixed 7-unit slot and
        // ARROW_GAP. With a left padding of 4 this gives 4 + 7 + 4 = 15.
        final float lead = this.headerPadding.left() + 7f + ARROW_GAP;

        final float headerWidth;
        if (this.headerComponent != null) {
            // The width is clamped at 0, so a very narrow space cannot produce a negative width
            // for the header component.
            final float innerWidth = Math.max(0, availableWidth - lead - this.headerPadding.right());
            final Size head = context.measure(this.headerComponent, innerWidth, Float.POSITIVE_INFINITY);
            this.headerHeight = Math.max(this.lineHeight, head.height()) + this.headerPadding.vertical();
            headerWidth = lead + head.width() + this.headerPadding.right();
        } else {
            this.headerHeight = this.lineHeight + this.headerPadding.vertical();
            headerWidth = lead + Math.max(this.span.plain().width(), this.disabledSpan.plain().width())
                    + this.headerPadding.right();
        }

        if (this.shown && this.content != null) {
            // Unbounded height is passed through as infinite. Otherwise the header's height is
            // subtracted, with a floor of 0.
            final float below = Float.isInfinite(availableHeight) ? availableHeight
                    : Math.max(0, availableHeight - this.headerHeight);
            final Size inner = context.measure(this.content, availableWidth, below);
            this.contentHeight = inner.height();
            // Report only as much height as has opened, so the body clips as it reveals.
            final float openedHeight = this.reveal >= 1 ? inner.height() : inner.height() * this.reveal;
            return new Size(Math.max(headerWidth, inner.width()), this.headerHeight + openedHeight);
        }
        return new Size(headerWidth, this.headerHeight);
    }

    @Override
    protected void arrange(final ArrangeContext context, final Rect bounds) {
        if (this.headerComponent != null) {
            final Insets pad = this.headerPadding;
            final float lead = pad.left() + 7f + ARROW_GAP;
            context.arrange(this.headerComponent, new Rect(bounds.x() + lead, bounds.y() + pad.top(),
                    Math.max(0, bounds.width() - lead - pad.right()),
                    Math.max(0, this.headerHeight - pad.vertical())));
        }
        if (this.shown && this.content != null) {
            final float room = Math.max(0, bounds.height() - this.headerHeight);
            // While the content is partly open it keeps at least its full measured height instead
            // of shrinking to the space given. For example, with room of 50 and contentHeight of
            // 200 it is laid out 200 high, and the clip hides the part below.
            final float extent = this.reveal >= 1 ? room : Math.max(room, this.contentHeight);
            context.arrange(this.content, new Rect(bounds.x(), bounds.y() + this.headerHeight, bounds.width(), extent));
        }
    }

    @Override
    protected Rect childClip() {
        final Rect bounds = bounds();
        if (this.headerComponent != null) {
            // A header component is itself a child, so clipping to only the body area would hide
            // it. In that case the whole bounds are used.
            return bounds;
        }
        // Without a header component only the body needs clipping, to the area below the
        // header, so the content rolls out from behind it as it opens.
        return this.clipRect.at(bounds.x(), bounds.y() + this.headerHeight, bounds.width(),
                Math.max(0, bounds.height() - this.headerHeight));
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        final Rect head = this.headRect.at(bounds.x(), bounds.y(), bounds.width(), this.headerHeight);
        // Hover lights the header only when the last pointer position is inside the header row,
        // not over the body.
        final boolean lit = isFocusVisible() || (isHovered() && overHeader(this.pointerY));
        (lit ? this.headerHovered : this.header).paint(painter, head);

        final boolean enabled = isEnabled();
        final int color = (enabled ? this.textStyle : this.disabledTextStyle).color();
        final Insets pad = this.headerPadding;
        final float innerY = head.y() + pad.top();
        final float innerHeight = head.height() - pad.vertical();

        final boolean rightToLeft = isRightToLeft();
        // The disclosure arrow sits at the leading edge, mirrored in a right-to-left row.
        final float arrowX = rightToLeft ? head.right() - pad.left() - 7f : head.x() + pad.left();
        if (this.expanded) {
            // The expanded arrow is centred as a shape 4 high, and the side arrows as shapes 7
            // high.
            this.arrow.down(painter, color, arrowX, innerY + (innerHeight - 4f) * 0.5f);
        } else if (rightToLeft) {
            this.arrow.left(painter, color, arrowX + 1.5f, innerY + (innerHeight - 7f) * 0.5f);
        } else {
            this.arrow.right(painter, color, arrowX + 1.5f, innerY + (innerHeight - 7f) * 0.5f);
        }

        if (this.headerComponent == null) {
            final TextLine title = (enabled ? this.span : this.disabledSpan)
                    .line(hostRoot() != null && hostRoot().showsMnemonics());
            // Mirror the text after the arrow when the row runs right to left.
            final float textX = rightToLeft ? arrowX - ARROW_GAP - title.width() : arrowX + 7f + ARROW_GAP;
            title.draw(painter, textX, innerY + (innerHeight - this.lineHeight) * 0.5f);
        }
    }

    private boolean overHeader(final float y) {
        return y >= bounds().y() && y < bounds().y() + this.headerHeight;
    }

    @Override
    protected void onPointerMove(final PointerEvent event) {
        this.pointerY = event.y();
        setCursor(overHeader(event.y()) ? CursorKind.HAND : null);
    }

    @Override
    protected void onClick(final PointerButtonEvent event) {
        // Only unhandled left clicks inside the header row toggle the section, so clicks the
        // content has already handled are ignored.
        if (event.button() == MouseButton.LEFT && !event.isHandled() && overHeader(event.y())) {
            userToggle();
            event.consume();
        }
    }

    @Override
    protected void onKey(final KeyEvent event) {
        // Only keys aimed at the expander itself count, so Enter or Space reaching it from the
        // header component or the content do nothing.
        if (event.target() == this && event.action() == KeyAction.PRESS
                && (event.key().isEnter() || event.key() == Key.SPACE)) {
            userToggle();
            event.consume();
        }
    }

    @Override
    protected Object snapshotState() {
        return new Expander.State(this.expanded, this.title);
    }

    @Override
    public boolean hasMnemonic(final int mnemonic) {
        // Only the drawn title carries a mnemonic. With a header component set, the expander
        // reports none. The span compared here is the one from the last measure.
        return this.headerComponent == null && this.span.mnemonic() == mnemonic;
    }

    @Override
    public void activateMnemonic(final int mnemonic) {
        // The code is not checked again here, and activation goes through the same request path as
        // a click.
        userToggle();
    }
}
