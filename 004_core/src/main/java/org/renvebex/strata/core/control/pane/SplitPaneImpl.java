package org.renvebex.strata.core.control.pane;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.control.pane.SplitPane;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Adoption;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.layout.Flow;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

/**
 * The built-in {@link SplitPane} composite: two content children around a draggable divider
 * ({@code split.divider} paint). Dragging the divider, or pressing Left/Right (Up/Down for a
 * vertical split, mirrored in RTL), resizes the sections and reports {@link #MOVED};
 * double-clicking it or pressing Enter collapses/restores a side and reports
 * {@link #COLLAPSED}. Content is the ordinary children; the divider itself is a small
 * built-in child.
 */
public final class SplitPaneImpl extends BuiltInComposite<SplitPane> implements SplitPane {

    private static final float THICKNESS = 4;

    private Orientation orientation;
    private final Divider divider;
    private Component<?> first;
    private Component<?> second;
    private float position;
    private float minFirst;
    private float minSecond;
    private float space;
    private ResizePolicy policy;
    /** The fixed size kept by {@link ResizePolicy#KEEP_FIRST}/{@link ResizePolicy#KEEP_SECOND}. */
    private float kept;
    private boolean collapsibleFirst;
    private boolean collapsibleSecond;
    private Side collapsed;

    public SplitPaneImpl(ComponentFactoryImpl ui, Orientation orientation) {
        super(ui);
        this.orientation = Objects.requireNonNull(orientation, "orientation");
        this.position = 0.5f;
        this.minFirst = 20;
        this.minSecond = 20;
        this.policy = ResizePolicy.PROPORTIONAL;
        // NaN means no kept size yet.
        this.kept = Float.NaN;
        this.divider = new Divider(ui, this);
        addChild(this.divider);
        setFocusDelegate(this.divider);
    }

    private boolean horizontal() {
        return this.orientation == Orientation.HORIZONTAL;
    }

    @Override
    public Orientation orientation() {
        return this.orientation;
    }

    @Override
    public SplitPane setOrientation(Orientation orientation) {
        this.orientation = Objects.requireNonNull(orientation, "orientation");
        // The cursor follows the axis along which the divider is dragged.
        this.divider.setCursor(this.horizontal() ? CursorKind.RESIZE_HORIZONTAL : CursorKind.RESIZE_VERTICAL);
        this.invalidateLayout();
        return this;
    }

    @Override
    public Optional<Component<?>> first() {
        return Optional.ofNullable(this.first);
    }

    @Override
    public SplitPane setFirst(Component<?> first) {
        this.first = this.swap(this.first, first, true);
        return this;
    }

    @Override
    public Optional<Component<?>> second() {
        return Optional.ofNullable(this.second);
    }

    @Override
    public SplitPane setSecond(Component<?> second) {
        this.second = this.swap(this.second, second, false);
        return this;
    }

    /**
     * Swaps one content side: the new node is {@linkplain Adoption#require adopted} first, the
     * old side is detached, and a side that is currently {@linkplain #collapsed collapsed} is
     * only remembered, not added to the tree.
     *
     * @return the installed side
     */
    private Component<?> swap(Component<?> old, Component<?> next, boolean first) {
        if (next == old) {
            return next;
        }
        // Adoption is checked before anything is detached, so if it throws, the old side is still
        // installed.
        if (next != null) {
            Adoption.require(this.node(), nodeOf(next));
        }
        // A collapsed side only changes the field. It enters the tree when restored, keeping first
        // before second through insertContent at 0.
        boolean hidden = this.collapsed == (first ? Side.FIRST : Side.SECOND);
        if (old != null && !hidden) {
            this.removeChild(old);
        }
        if (next != null && !hidden) {
            if (first) {
                this.insertContent(0, next);
            } else {
                this.addContent(next);
            }
        }
        this.invalidateLayout();
        return next;
    }

    @Override
    public float position() {
        return this.position;
    }

    @Override
    public SplitPane setPosition(float position) {
        // The negated form also rejects NaN, which fails every comparison.
        if (!(position >= 0 && position <= 1)) {
            throw new IllegalArgumentException("Position must be from 0 to 1: " + position);
        }
        float previous = this.position;
        if (position != previous) {
            this.position = position;
            // The kept size is refreshed so a later resize holds the size the user just set.
            this.keepFromPosition();
            // Moving the divider does not change the total size: only re-arrange.
            this.invalidateArrangement();
            this.report(MOVED, position, previous);
        }
        return this;
    }

    /**
     * Remembers the fixed part from the current position and the last layout's span (cleared for
     * a proportional policy, or before the first layout).
     */
    private void keepFromPosition() {
        // Without a laid-out span there is nothing to convert, so NaN marks "take it from the
        // position at the next arrange".
        if (this.policy == ResizePolicy.PROPORTIONAL || this.space <= 0) {
            this.kept = Float.NaN;
        } else {
            // For example, space 400, position 0.25 and KEEP_FIRST keep 100. Under KEEP_SECOND the
            // same values keep 300.
            this.kept = this.space * (this.policy == ResizePolicy.KEEP_FIRST
                    ? this.position : 1 - this.position);
        }
    }

    @Override
    public ResizePolicy resizePolicy() {
        return this.policy;
    }

    @Override
    public SplitPane setResizePolicy(ResizePolicy policy) {
        this.policy = Objects.requireNonNull(policy, "policy");
        this.keepFromPosition();
        this.invalidateLayout();
        return this;
    }

    @Override
    public boolean isCollapsible(Side side) {
        return Objects.requireNonNull(side, "side") == Side.FIRST ? this.collapsibleFirst : this.collapsibleSecond;
    }

    @Override
    public SplitPane setCollapsible(boolean first, boolean second) {
        this.collapsibleFirst = first;
        this.collapsibleSecond = second;
        return this;
    }

    @Override
    public Optional<Side> collapsed() {
        return Optional.ofNullable(this.collapsed);
    }

    @Override
    public SplitPane setCollapsed(Side side) {
        Side previous = this.collapsed;
        if (side == previous) {
            return this;
        }
        // The old side is put back before the new side is removed, so switching FIRST to SECOND
        // directly leaves exactly one side out of the tree.
        if (previous != null) {
            this.collapsed = null; // the hidden side must re-enter the tree through insertContent
            this.restore(previous);
        }
        this.collapsed = side;
        if (side != null) {
            Component<?> content = side == Side.FIRST ? this.first : this.second;
            if (content != null) {
                this.removeChild(content);
            }
        }
        this.invalidateLayout();
        // This is reported only on a real change; the early return above skips equal values,
        // including null to null.
        this.report(COLLAPSED, side, previous);
        return this;
    }

    private void restore(Side side) {
        if (side == Side.FIRST && this.first != null) {
            this.insertContent(0, this.first);
        } else if (side == Side.SECOND && this.second != null) {
            this.addContent(this.second);
        }
    }

    /** Double-click / Enter: restore a collapsed side, or collapse the first collapsible side. */
    boolean userCollapse() {
        if (!this.collapsibleFirst && !this.collapsibleSecond) {
            return false;
        }
        // A null target means restore; otherwise FIRST wins when both sides are collapsible.
        Side target = this.collapsed != null ? null
                : this.collapsibleFirst ? Side.FIRST : Side.SECOND;
        // The request may be vetoed, but this still returns true because the gesture was handled.
        request(COLLAPSE, target, this::setCollapsed);
        return true;
    }

    /**
     * A drag starts with restoring a collapsed section. The restore is a collapse request of its
     * own, so a COLLAPSE listener still sees it; a vetoed restore cancels the drag. Returns
     * whether dragging may proceed.
     */
    boolean userRestoreForDrag() {
        if (this.collapsed != null) {
            request(COLLAPSE, null, this::setCollapsed);
        }
        // If a listener vetoed the restore, the side is still collapsed and the drag is refused.
        return this.collapsed == null;
    }

    @Override
    public SplitPane setMinSizes(float first, float second) {
        if (first < 0 || second < 0 || Float.isInfinite(first) || Float.isInfinite(second)) {
            // NaN passes this check, since every comparison with it is false.
            throw new IllegalArgumentException("Minimum sizes must be finite and not negative: "
                    + first + ", " + second);
        }
        this.minFirst = first;
        this.minSecond = second;
        this.invalidateLayout();
        return this;
    }

    /** Moves the divider so the first extent is (about) {@code firstLength}, clamped. */
    void dragTo(float firstLength) {
        // Before the first arrange, or with no room, there is no span to solve against, so drags
        // and keys do nothing.
        if (this.space <= 0) {
            return;
        }
        float position = this.fit(firstLength);
        if (position != this.position) {
            // Only a real change is requested, and the request's handler may substitute or veto
            // the value.
            request(MOVE, position, this::applyUserPosition);
        }
    }

    /**
     * Applies an interactive move that has passed the {@link #MOVE} request, clamped to the
     * minimums at the current span.
     */
    private void applyUserPosition(Float requested) {
        // A handler may pass null or NaN, and the span may have changed since the request, so
        // clamping is redone here.
        if (requested == null || Float.isNaN(requested) || this.space <= 0) {
            return;
        }
        float position = Math.max(0, Math.min(1, requested));
        // When the minimums cannot both fit, only the 0 to 1 range is enforced.
        if (this.minFirst + this.minSecond <= this.space) {
            position = Math.max(this.minFirst / this.space,
                    Math.min((this.space - this.minSecond) / this.space, position));
        }
        this.setPosition(position);
    }

    /** Solves the dragged first-side extent back to a 0‑1 position within the constraints. */
    private float fit(float firstLength) {
        float length = firstLength;
        if (this.minFirst + this.minSecond <= this.space) {
            // Both minimums can be met: the divider may not take either side below its minimum.
            length = Math.max(this.minFirst, Math.min(this.space - this.minSecond, length));
        }
        // space is positive here because dragTo returns early otherwise.
        return Math.max(0, Math.min(1, length / this.space));
    }

    /**
     * The first-side length at the current position in whole pixels: a product within 0.001 of
     * a whole number rounds to it, anything else rounds down.
     */
    private float firstLength() {
        // The product is done in double so float error in position does not carry into the pixel
        // result. For example, space 200 times 0.35f gives about 69.9999988. That is within 0.001
        // of 70, so the result is 70, where a plain floor would give 69.
        double product = (double) this.space * this.position;
        double whole = Math.rint(product);
        return (float) (Math.abs(product - whole) < 0.001 ? whole : Math.floor(product));
    }

    /**
     * The first-side extent the next arrangement would use: the position solved into the last
     * span within the minimums, or the collapsed side's whole span.
     */
    private float laidOutFirst() {
        if (this.collapsed != null) {
            return this.collapsed == Side.FIRST ? 0 : this.space;
        }
        if (this.minFirst + this.minSecond <= this.space) {
            return Math.max(this.minFirst, Math.min(this.space - this.minSecond, this.firstLength()));
        }
        // Minimums cannot both be met: the second side keeps its minimum under KEEP_SECOND,
        // otherwise the first side does.
        return this.policy == ResizePolicy.KEEP_SECOND ? Math.max(0, this.space - this.minSecond) : Math.min(this.minFirst, this.space);
    }

    /** Arrow, Home and End keys move the divider, Enter collapses; Shift gives fine steps. */
    private boolean keyMove(KeyEvent event) {
        if (event.key().isEnter()) {
            // Only the initial press toggles, so a held Enter does not collapse and restore
            // repeatedly.
            return event.action() == KeyAction.PRESS && this.userCollapse();
        }
        // A collapsed pane ignores movement keys; only Enter, or a drag, restores it.
        if (this.collapsed != null) {
            return false;
        }
        boolean across = this.horizontal();
        // In RTL a horizontal split mirrors Left and Right, so Left still moves the divider toward
        // the first side's visual edge.
        Key primary = across ? Flow.key(event.key(), this.isRightToLeft()) : event.key();
        // Shift gives 1-pixel steps; otherwise a step is 10 pixels.
        float step = event.modifiers().shift() ? 1 : 10;
        // Steps start from the extent actually laid out, not from the raw position, so a position
        // clamped by the minimums still moves by one visible step.
        float length = this.laidOutFirst();
        if (primary == (across ? Key.LEFT : Key.UP)) {
            this.dragTo(length - step);
        } else if (primary == (across ? Key.RIGHT : Key.DOWN)) {
            this.dragTo(length + step);
        } else if (primary == Key.HOME) {
            this.dragTo(this.minFirst);
        } else if (primary == Key.END) {
            this.dragTo(this.space - this.minSecond);
        } else {
            return false;
        }
        return true;
    }

    /** Where the first side starts along the split axis. */
    float firstStart() {
        return this.horizontal() ? this.bounds().x() : this.bounds().y();
    }

    @Override
    protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
        context.measure(this.divider, availableWidth, availableHeight);
        Size a = this.first == null || this.collapsed == Side.FIRST ? Size.ZERO :
                context.measure(this.first, availableWidth, availableHeight);
        Size b = this.second == null || this.collapsed == Side.SECOND ? Size.ZERO :
                context.measure(this.second, availableWidth, availableHeight);
        // The divider always counts toward the natural size, even when one or both sides are
        // empty.
        return this.horizontal()
                ? new Size(a.width() + THICKNESS + b.width(), Math.max(a.height(), b.height()))
                : new Size(Math.max(a.width(), b.width()), a.height() + THICKNESS + b.height());
    }

    @Override
    protected void arrange(ArrangeContext context, Rect bounds) {
        boolean across = this.horizontal();
        // THICKNESS is taken off before splitting, so space is what the two sides share. For
        // example, a width of 404 gives a space of 400, and a span under 4 gives 0.
        this.space = Math.max(0, (across ? bounds.width() : bounds.height()) - THICKNESS);
        if (this.policy != ResizePolicy.PROPORTIONAL && this.space > 0) {
            if (Float.isNaN(this.kept)) {
                // no kept size yet: take it from the position
                this.keepFromPosition();
            } else {
                // re-derive the position from the kept size at the new span
                float share = Math.max(0, Math.min(1, this.kept / this.space));
                this.position = this.policy == ResizePolicy.KEEP_FIRST ? share : 1 - share;
            }
        }
        float firstLength = this.laidOutFirst();
        Rect firstRect;
        Rect dividerRect;
        Rect secondRect;
        if (across) {
            firstRect = new Rect(bounds.x(), bounds.y(), firstLength, bounds.height());
            dividerRect = new Rect(bounds.x() + firstLength, bounds.y(), THICKNESS, bounds.height());
            // The width clamps at 0 when the first side plus the divider already overrun the
            // bounds.
            secondRect = new Rect(dividerRect.right(), bounds.y(),
                    Math.max(0, bounds.right() - dividerRect.right()), bounds.height());
        } else {
            firstRect = new Rect(bounds.x(), bounds.y(), bounds.width(), firstLength);
            dividerRect = new Rect(bounds.x(), bounds.y() + firstLength, bounds.width(), THICKNESS);
            secondRect = new Rect(bounds.x(), dividerRect.bottom(), bounds.width(),
                    Math.max(0, bounds.bottom() - dividerRect.bottom()));
        }
        // Children are measured and arranged here, with the rects this method assigns.
        if (this.first != null && this.collapsed != Side.FIRST) {
            context.measure(this.first, firstRect.width(), firstRect.height());
            context.arrange(this.first, firstRect);
        }
        context.arrange(this.divider, dividerRect);
        if (this.second != null && this.collapsed != Side.SECOND) {
            context.measure(this.second, secondRect.width(), secondRect.height());
            context.arrange(this.second, secondRect);
        }
    }

    /**
     * The divider: a draggable, focusable strip. It forwards drag positions to the pane, which
     * owns the layout; the drag math honours RTL by working in mirrored coordinates.
     */
    private static final class Divider extends BuiltInComponent<Divider> implements HasCursor<Divider>, Focusable<Divider> {

        private final SplitPaneImpl pane;
        private Paint paint;
        private Paint hovered;
        private Paint focus;
        private final Rings.Ring ring = new Rings.Ring();
        private float grab;
        private boolean dragging;

        Divider(ComponentFactoryImpl ui, SplitPaneImpl pane) {
            super(ui);
            this.pane = pane;
            this.paint = Paint.NONE;
            this.hovered = Paint.NONE;
            this.focus = Paint.NONE;
            this.setAnchor(Anchor.FILL);
            this.setCursor(pane.horizontal() ? CursorKind.RESIZE_HORIZONTAL : CursorKind.RESIZE_VERTICAL);
        }

        @Override
        protected void onApplyTheme(Theme theme) {
            this.paint = theme.paintOr("split.divider", theme.paintOr("separator", Paint.NONE));
            this.hovered = theme.paintOr("split.divider.hovered", this.paint);
            this.focus = theme.paintOr("splitpane.focus", theme.paintOr("button.focus", Paint.NONE));
        }

        @Override
        protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
            return new Size(THICKNESS, THICKNESS);
        }

        @Override
        protected void paint(Painter painter, Rect bounds) {
            (this.isHovered() || this.dragging ? this.hovered : this.paint).paint(painter, bounds);
            if (this.isFocusVisible() && this.focus != Paint.NONE) {
                this.ring.paint(painter, this.focus, bounds);
            }
        }

        @Override
        protected void onKey(KeyEvent event) {
            // Control and Alt chords are never resize steps; leave them unconsumed.
            if (event.action().isDown() && !event.modifiers().control() && !event.modifiers().alt()
                    && this.pane.keyMove(event)) {
                event.consume();
            }
        }

        private float along(float x, float y) {
            if (!this.pane.horizontal()) {
                return y;
            }
            return this.pane.isRightToLeft() ? Flow.mirrorX(x, this.pane.bounds()) : x;
        }

        private float start(Rect bounds) {
            if (!this.pane.horizontal()) {
                return bounds.y();
            }
            // Under RTL mirroring, the right edge becomes the start along the axis.
            return this.pane.isRightToLeft() ? Flow.mirrorX(bounds.right(), this.pane.bounds()) : bounds.x();
        }

        @Override
        protected void onPointerPress(PointerButtonEvent event) {
            if (event.button() == MouseButton.LEFT) {
                // The grab is the pointer's offset inside the divider. Subtracting it while
                // dragging keeps the divider from jumping so its start is under the pointer.
                this.grab = this.along(event.x(), event.y()) - this.start(this.bounds());
                event.consume();
            }
        }

        @Override
        protected void onClick(PointerButtonEvent event) {
            if (event.button() == MouseButton.LEFT && event.clicks() == 2 && this.pane.userCollapse()) {
                event.consume();
            }
        }

        @Override
        protected void onDragStart(DragEvent event) {
            // Only a left-button drag tries to restore a collapsed side first.
            if (event.button() != MouseButton.LEFT || this.pane.userRestoreForDrag()) {
                this.dragging = true;
                this.onDrag(event);
            }
        }

        @Override
        protected void onDrag(DragEvent event) {
            if (event.button() == MouseButton.LEFT && this.dragging) {
                // The first-side length is the pointer position minus the grab offset and minus
                // where the first side starts.
                this.pane.dragTo(this.along(event.x(), event.y()) - this.grab - this.pane.firstStart());
                event.consume();
            }
        }

        @Override
        protected void onDragEnd(DragEvent event) {
            // This is cleared for any button, so the hovered paint stops once the drag ends.
            this.dragging = false;
        }
    }
}
