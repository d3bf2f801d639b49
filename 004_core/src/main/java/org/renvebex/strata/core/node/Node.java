package org.renvebex.strata.core.node;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.attribute.popup.Popup;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.extension.Environment;
import org.renvebex.strata.api.extension.peer.ComponentPeer;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.input.TextInputKind;
import org.renvebex.strata.api.layout.FlowDirection;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.VerticalAlignment;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Border;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.event.EventDispatcher;
import org.renvebex.strata.core.event.EventImpl;
import org.renvebex.strata.core.event.EventRouter;
import org.renvebex.strata.core.event.PaintEventImpl;
import org.renvebex.strata.core.event.RequestEventImpl;
import org.renvebex.strata.core.state.Binding;

/**
 * The implementation side of a {@link Component}.
 *
 * <p>Every component owns exactly one node. It carries the universal state: visibility, sizing
 * constraints, alignment, focus and hover, layout invalidation and the cached measure and arrange
 * results. The component-specific behaviour is supplied through {@link NodeHooks}.
 *
 * <p>Layout follows the two pass measure and arrange model. A measure pass asks each node for its
 * desired size given an available space; an arrange pass assigns each node a final rectangle.
 */
public class Node implements ComponentPeer {

    /**
     * The sentinel value for an unset length, an alternative to {@code null}.
     */
    protected static final float UNSET = Float.NaN;

    private final ComponentFactoryImpl ui;

    private final Component<?> facade;

    private final NodeHooks hooks;

    private String id;

    private ContainerNode parent;

    private Root root;

    private boolean attachedFired;

    private EventDispatcher dispatcher;

    private Map<String, Binding<?>> bindings;

    private PaintEventImpl paintEvent;

    private boolean content;

    private org.renvebex.strata.core.event.MeasureEventImpl measureEvent;

    private Theme theme;

    private StyleStates styleStates;

    private boolean visible = true;

    private boolean hitTestVisible = true;

    private boolean enabled = true;

    private boolean focusable;

    private boolean tabbable;

    private int tabIndex;

    private CursorKind cursor;

    private boolean hovered;

    private boolean pressed;

    private boolean focused;

    private Node focusDelegate;

    private Node focusOwner;

    private Insets margin = Insets.NONE;

    private boolean marginSet;

    private Function<Theme, Insets> themeMargin;

    private static final Theme NO_THEME = Theme.builder("strata:none").build();

    private float minWidth = 0.0F;

    private float maxWidth = Float.POSITIVE_INFINITY;

    private float minHeight = 0.0F;

    private float maxHeight = Float.POSITIVE_INFINITY;

    private float explicitWidth = UNSET;

    private float explicitHeight = UNSET;

    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.LEFT;

    private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;

    private FlowDirection flowDirection;

    private float offsetX;

    private float offsetY;

    private Paint background = Paint.NONE;

    private Border border = Border.NONE;

    private Tooltip tooltip;

    private Text tooltipNotice;

    private Tooltip noticeTooltip;

    private Popup<?> contextMenu;

    private float opacity = 1.0F;

    private int zIndex;

    private long paintSequence;

    private float desiredWidth;

    private float desiredHeight;

    private Rect bounds = Rect.ZERO;

    private boolean measureDirty = true;

    private float contentMinWidth;

    private float contentMinHeight;

    private boolean minimumDirty = true;

    private boolean arrangeDirty = true;

    private float lastAvailableWidth = Float.NaN;

    private float lastAvailableHeight = Float.NaN;

    private Rect lastSlot;

    private float lastMirror = Float.NaN;

    /**
     * Creates the node.
     *
     * @param ui     the owning component factory
     * @param facade the owning component
     * @param hooks  the component-specific behaviour
     */
    Node(final ComponentFactoryImpl ui, final Component<?> facade, final NodeHooks hooks) {
        this.ui = Objects.requireNonNull(ui, "ui");
        this.facade = Objects.requireNonNull(facade, "facade");
        this.hooks = Objects.requireNonNull(hooks, "hooks");
    }

    /**
     * Returns the component factory this node belongs to.
     */
    public final ComponentFactoryImpl factory() {
        return this.ui;
    }

    /**
     * Returns the factory's current causation stack.
     */
    public final org.renvebex.strata.api.event.cause.CauseStack causes() {
        return this.ui.causes();
    }

    /**
     * Returns the component this node backs.
     */
    public final Component<?> facade() {
        return this.facade;
    }

    /**
     * Returns the component-specific behaviour of this node.
     */
    final NodeHooks hooks() {
        return this.hooks;
    }

    /**
     * Returns whether this node is a composite control.
     */
    public boolean isComposite() {
        return false;
    }

    /**
     * Measures this node, caching the result until the available space changes or the node is
     * invalidated.
     *
     * <p>The measurement accounts for margins, sizing constraints, and explicit sizes.
     *
     * @param availableWidth  the width available to this node, including margins
     * @param availableHeight the height available to this node, including margins
     */
    public final void measure(final LayoutPass pass, final float availableWidth, final float availableHeight) {
        // The cache is keyed on exact float equality, so a NaN available size never matches and
        // always remeasures; a hidden node also caches its zero size here until invalidated.
        if (!this.measureDirty && availableWidth == this.lastAvailableWidth && availableHeight == this.lastAvailableHeight) {
            return;
        }

        this.lastAvailableWidth = availableWidth;
        this.lastAvailableHeight = availableHeight;
        this.measureDirty = false;
        // A new measurement can change the desired size, so the next arrange must not be skipped
        // even if the slot is unchanged.
        this.arrangeDirty = true;

        // A hidden node reserves no space; the cached available size is still recorded so showing
        // it again invalidates through setVisible.
        if (!this.visible) {
            this.desiredWidth = 0.0F;
            this.desiredHeight = 0.0F;
            return;
        }

        var done = false;

        try {
            measureVisible(pass, availableWidth, availableHeight);
            done = true;
        } finally {
            // a thrown measurement is retried by the next frame rather than cached as truth
            if (!done) {
                this.measureDirty = true;
            }
        }
    }

    private void measureVisible(final LayoutPass pass, final float availableWidth, final float availableHeight) {
        // An explicit size replaces the available space offered to the content, so margins are not
        // subtracted from it. For example, 100 available with 10 margin on each side offers 80,
        // while an explicit width of 50 offers 50 regardless.
        var innerWidth = Float.isNaN(this.explicitWidth) ? availableWidth - this.margin.horizontal() : this.explicitWidth;
        var innerHeight = Float.isNaN(this.explicitHeight) ? availableHeight - this.margin.vertical() : this.explicitHeight;

        // The offered space is capped by the maximum and floored at zero, so margins larger than
        // the slot never offer a negative size; the minimum is applied only to the result below.
        innerWidth = Math.max(0.0F, Math.min(innerWidth, this.maxWidth));
        innerHeight = Math.max(0.0F, Math.min(innerHeight, this.maxHeight));

        var width = innerWidth;
        var height = innerHeight;
        var content = this.hooks.measure(pass, width, height);
        var intrinsicWidth = content.width();
        var intrinsicHeight = content.height();

        // offer the measurement to listeners, a custom component may substitute its size
        var dispatcher = this.dispatcher;
        if (dispatcher != null && dispatcher.hasHandlers(Component.MEASURED)) {
            // The event object is created once and reused through begin, so handlers must not keep
            // it past their call.
            if (this.measureEvent == null) {
                this.measureEvent =
                        new org.renvebex.strata.core.event.MeasureEventImpl(this.facade);
                this.measureEvent.setCauses(this.ui.causes());
            }

            var event = this.measureEvent.begin(pass, width, height, intrinsicWidth, intrinsicHeight);
            dispatcher.fire(Component.MEASURED, event);
            intrinsicWidth = event.width();
            intrinsicHeight = event.height();
        }

        // An explicit size wins over both content and listeners, and the result always lies within
        // the min and max limits.
        this.desiredWidth = clampWidth(Float.isNaN(this.explicitWidth) ? intrinsicWidth : this.explicitWidth);
        this.desiredHeight = clampHeight(Float.isNaN(this.explicitHeight) ? intrinsicHeight : this.explicitHeight);
    }

    /**
     * Returns the smallest size this node can be arranged into, **including margins**.
     *
     * <p>The hooks answer from the content alone, with non-finite values turned to zero; this
     * method combines that with the explicit size and the layout constraints.
     */
    public final org.renvebex.strata.api.geometry.Size minimumSize(final LayoutPass pass) {
        if (!this.visible) {
            return org.renvebex.strata.api.geometry.Size.ZERO;
        }

        // The content minimum is cached separately from measure and is cleared by
        // invalidateLayout, markSubtree and remeasure.
        if (this.minimumDirty) {
            var content = this.hooks.measureMinimum(pass);

            // Non-finite or negative content minima become zero, so a hook returning infinity
            // cannot make the node unplaceable.
            this.contentMinWidth = Float.isFinite(content.width()) ? Math.max(0.0F, content.width()) : 0.0F;
            this.contentMinHeight = Float.isFinite(content.height()) ? Math.max(0.0F, content.height()) : 0.0F;
            this.minimumDirty = false;
        }

        // Here the content minimum is clamped with max applied first and min last, so a minimum
        // above the maximum wins, matching clampWidth.
        var width = Float.isNaN(this.explicitWidth)
                ? Math.max(this.minWidth, Math.min(this.maxWidth, this.contentMinWidth))
                : clampWidth(this.explicitWidth);
        var height = Float.isNaN(this.explicitHeight)
                ? Math.max(this.minHeight, Math.min(this.maxHeight, this.contentMinHeight))
                : clampHeight(this.explicitHeight);

        // Margins are added after clamping because the limits describe the content box only.
        return new org.renvebex.strata.api.geometry.Size(width + this.margin.horizontal(), height + this.margin.vertical());
    }

    /**
     * Returns this node's baseline, measured from the top of this node **including margins**
     * (see {@link #minimumSize(LayoutPass)}), or {@link Float#NaN} when none is defined.
     */
    public final float baseline() {
        if (!this.visible) {
            return Float.NaN;
        }

        var baseline = this.hooks.baseline();
        // A non-finite hook baseline means none; otherwise it is shifted by the top margin so it
        // is measured from the outer edge.
        return Float.isFinite(baseline) ? this.margin.top() + baseline : Float.NaN;
    }

    /**
     * Arranges this node within the given final slot.
     *
     * <p>Under a {@link FlowDirection#RIGHT_TO_LEFT} parent, the node is mirrored within the
     * parent's bounds: a left alignment keeps its distance from the parent's right, a right
     * alignment from its left.
     */
    public final void arrange(final LayoutPass pass, final Rect slot) {
        var container = this.parent;
        // The mirror axis is the parent's x plus its right edge, so reflecting a point p gives
        // mirror minus p. For a parent at x 10 with width 100, right is 110 and the axis is 120; a
        // child at x 20 of width 30 lands at 120 - 20 - 30 = 70.
        var mirror =
                container != null
                        && container.flowDirection() == FlowDirection.RIGHT_TO_LEFT
                        ? container.bounds().x() + container.bounds().right() : Float.NaN;

        // Float.compare treats two NaN values as equal, so an unchanged non-mirrored parent still
        // hits the cache, which a plain == would miss.
        if (!this.arrangeDirty && slot.equals(this.lastSlot) && Float.compare(mirror, this.lastMirror) == 0) {
            return;
        }

        // The cache keys are updated before the hooks run; a throw below restores only the dirty
        // flag.
        this.arrangeDirty = false;
        this.lastSlot = slot;
        this.lastMirror = mirror;

        if (!this.visible) {
            // A hidden node keeps its slot origin with zero size, so bounds stay usable for hit
            // tests that then find nothing.
            this.bounds = new Rect(slot.x(), slot.y(), 0.0F, 0.0F);
            return;
        }

        var inner = slot.shrink(this.margin);

        // Stretch fills the slot only when no explicit size is set; an explicit size keeps the
        // measured size and is then placed at the left or top.
        var width = this.horizontalAlignment == HorizontalAlignment.STRETCH && Float.isNaN(this.explicitWidth)
                ? clampWidth(inner.width())
                : this.desiredWidth;
        var height = this.verticalAlignment == VerticalAlignment.STRETCH && Float.isNaN(this.explicitHeight)
                ? clampHeight(inner.height())
                : this.desiredHeight;

        var x = switch (this.horizontalAlignment) {
            case LEFT, STRETCH -> inner.x();
            case CENTER -> inner.x() + (inner.width() - width) * 0.5F;
            case RIGHT -> inner.right() - width;
        };
        var y = switch (this.verticalAlignment) {
            // Baseline alignment is placed like top here; any baseline shift is left to the
            // container's slot.
            case TOP, STRETCH, BASELINE -> inner.y();
            case MIDDLE -> inner.y() + (inner.height() - height) * 0.5F;
            case BOTTOM -> inner.bottom() - height;
        };

        // Mirroring is applied before the offset, so offsets are never reversed under right to
        // left flow.
        var placedX = Float.isNaN(mirror) ? x : mirror - x - width;

        this.bounds = new Rect(placedX + this.offsetX, y + this.offsetY, width, height);

        var done = false;

        // If the hooks throw, the node stays dirty so the next pass arranges it again instead of
        // keeping partly arranged children.
        try {
            this.hooks.arrange(pass, this.bounds);
            done = true;
        } finally {
            if (!done) {
                this.arrangeDirty = true;
            }
        }
    }

    /**
     * Returns the slot this node was last arranged into, or an empty rectangle when it was never
     * arranged.
     *
     * <p>The slot is the frame before margins, alignment and sizing are applied.
     */
    public final org.renvebex.strata.api.geometry.Rect slot() {
        return this.lastSlot == null ? org.renvebex.strata.api.geometry.Rect.ZERO : this.lastSlot;
    }

    /**
     * Arranges this node again within its last slot.
     */
    final void rearrange(final LayoutPass pass) {
        // A node never arranged has no slot to reuse and is left for the next full layout pass.
        if (this.lastSlot != null) {
            this.arrangeDirty = true;
            arrange(pass, this.lastSlot);
        }
    }

    /**
     * Verifies the calling thread is the Root's thread, when this node is attached.
     */
    protected final void checkThread() {
        var root = this.root;
        if (root != null) {
            root.checkThread();
        }
    }

    /**
     * Invalidates the layout of this node and all of its ancestors. Nodes are marked dirty to
     * ensure a layout pass is run.
     */
    public final void invalidateLayout() {
        checkThread();
        var node = this;
        // Every ancestor is dirtied because a child's size change can alter each container's
        // measurement up to the top.
        while (node != null) {
            node.measureDirty = true;
            node.minimumDirty = true;
            node.arrangeDirty = true;
            node = node.parent;
        }
        if (this.root != null) {
            this.root.requestLayout();
        }
    }

    /**
     * Invalidates the measurement of this node. When the node was already laid out, it is
     * remeasured on its own; otherwise its whole layout is invalidated.
     */
    public final void invalidateMeasure() {
        checkThread();

        var root = this.root;
        // A standalone remeasure is only possible for an attached, visible, already laid out node
        // whose size is not controlled by a MEASURED listener; every other case falls back to a
        // full ancestor invalidation.
        if (root == null
                || this.measureDirty
                || this.lastSlot == null
                || !this.visible
                || this.dispatcher != null && this.dispatcher.hasHandlers(Component.MEASURED)) {
            invalidateLayout();
            return;
        }

        // Only this node is marked; the Root later calls remeasure, which decides whether
        // ancestors need dirtying.
        this.measureDirty = true;
        root.requestMeasure(this);
    }

    final void remeasure(final LayoutPass pass) {
        if (!this.measureDirty || this.lastSlot == null) {
            return;
        }

        // remember the previous results, an unchanged size only needs this node arranged again
        var measuredWidth = this.desiredWidth;
        var measuredHeight = this.desiredHeight;
        var hadMinimum = !this.minimumDirty;
        var measuredMinWidth = this.contentMinWidth;
        var measuredMinHeight = this.contentMinHeight;
        var measuredBaseline = baseline();

        var done = false;

        try {
            // The previous available size is reused, so this checks whether the content alone
            // changed its answer.
            measure(pass, this.lastAvailableWidth, this.lastAvailableHeight);
            // The content minimum is forced to be recomputed because the content changed, even
            // when the desired size did not.
            this.minimumDirty = true;
            // Float.compare for the baseline makes NaN equal to NaN, so a node without a baseline
            // still counts as unchanged.
            done =
                    this.desiredWidth == measuredWidth
                            && this.desiredHeight == measuredHeight
                            && Float.compare(baseline(), measuredBaseline) == 0;

            // The minimum is only compared when one was cached before; otherwise no parent has
            // relied on it yet.
            if (done && hadMinimum) {
                minimumSize(pass);
                done = this.contentMinWidth == measuredMinWidth && this.contentMinHeight == measuredMinHeight;
            }
        } finally {
            // a changed or thrown measurement dirties the ancestors for the next layout pass
            if (!done) {
                this.minimumDirty = true;
                this.arrangeDirty = true;
                Node ancestor = this.parent;
                while (ancestor != null) {
                    ancestor.measureDirty = true;
                    ancestor.minimumDirty = true;
                    ancestor.arrangeDirty = true;
                    ancestor = ancestor.parent;
                }
            }
        }

        // Only an unchanged size stays local: the node is arranged again in its old slot without
        // touching the parent.
        if (done) {
            rearrange(pass);
        }
    }

    /**
     * Requests a repaint of this node's window, see {@link Root#repaint()}.
     */
    public final void repaint() {
        var root = this.root;
        if (root != null) {
            root.repaint();
        }
    }

    /**
     * Schedules the next frame, see {@link Root#repaintNextFrame()}.
     */
    public final void repaintNextFrame() {
        var root = this.root;
        if (root != null) {
            root.repaintNextFrame();
        }
    }

    /**
     * Renders this node's window again once {@code millis} milliseconds have elapsed, see
     * {@link Root#repaintAt(long)}.
     *
     * <p>A delay of zero is a {@link #repaint()}.
     */
    public final void repaintAfter(final long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("A repaint delay must not be negative: " + millis);
        }

        var root = this.root;
        if (root == null) {
            return;
        }

        root.checkThread();
        // A zero delay repaints at once instead of scheduling a timer.
        if (millis == 0) {
            root.repaint();
        } else {
            // The delay is converted from milliseconds to nanoseconds on the Root's clock, so 5 ms
            // becomes 5,000,000 ns; very large delays can overflow the long.
            root.repaintAt(root.nanoTime() + millis * 1_000_000L);
        }
    }

    /**
     * Invalidates the arrangement of this node, requesting that it be arranged again. Does not
     * affect measure state.
     */
    public final void invalidateArrangement() {
        checkThread();
        if (this.root != null) {
            this.root.requestArrangement(this);
        }
    }

    /**
     * Returns whether the measure state is dirty.
     */
    public final boolean isLayoutDirty() {
        return this.measureDirty;
    }

    /**
     * Returns the content width desired by this node *WITHOUT* margins. To include margins, see
     * {@link #outerWidth()}.
     */
    public final float desiredWidth() {
        return this.desiredWidth;
    }

    /**
     * Returns the content height desired by this node *WITHOUT* margins. To include margins, see
     * {@link #outerHeight()}.
     */
    public final float desiredHeight() {
        return this.desiredHeight;
    }

    /**
     * Returns the width desired by this node *WITH* margins.
     */
    public final float outerWidth() {
        // A hidden node counts as zero even with margins, matching the zero desired size measure
        // gives it.
        return this.visible ? this.desiredWidth + this.margin.horizontal() : 0.0F;
    }

    /**
     * Returns the height desired by this node *WITH* margins.
     */
    public final float outerHeight() {
        return this.visible ? this.desiredHeight + this.margin.vertical() : 0.0F;
    }

    /**
     * Returns the bounds this node was last arranged to. There is no guarantee that the bounds
     * are up to date with any changes.
     */
    public final Rect bounds() {
        return this.bounds;
    }

    private float clampWidth(final float width) {
        return Math.max(this.minWidth, Math.min(this.maxWidth, width));
    }

    private float clampHeight(final float height) {
        return Math.max(this.minHeight, Math.min(this.maxHeight, height));
    }

    /**
     * Paints this node, its content, and then its children, to the canvas using the given painter.
     *
     * <p>Painting is skipped entirely when the node is hidden, empty or fully transparent.
     * If the node is opaque, the node's content is painted directly; otherwise, the painting is
     * wrapped in the node's opacity on the canvas.
     * </p>
     *
     * @param painter The object to paint the node to.
     */
    public final void paint(final org.renvebex.strata.core.paint.CanvasPainter painter) {
        // Opacity zero skips painting but not layout or hit testing, so an invisible node can
        // still receive pointer events.
        if (!this.visible || this.bounds.isEmpty() || this.opacity <= 0.0F) {
            return;
        }

        // Full opacity avoids pushing an opacity layer on the canvas.
        if (this.opacity >= 1.0F) {
            paintOpaque(painter);
            return;
        }

        painter.canvas().pushOpacity(this.opacity);
        try {
            paintOpaque(painter);
        } finally {
            painter.canvas().popOpacity();
        }
    }

    private void paintOpaque(final org.renvebex.strata.core.paint.CanvasPainter painter) {
        var dispatcher = this.dispatcher;
        var paintDefault = true;
        // A cancelled PAINT event suppresses the default drawing of this node but never its
        // children.
        if (dispatcher != null && dispatcher.hasHandlers(Component.PAINT)) {
            var event = paintEvent().begin(painter, this.bounds);
            dispatcher.fire(Component.PAINT, event);
            paintDefault = !event.isCancelled();
        }

        if (paintDefault) {
            this.background.paint(painter, this.bounds);
            this.border.paint(painter, this.bounds);
            this.hooks.paint(painter, this.bounds);
        }
        // Children are painted between the node's own paint and paintOverChildren, so hooks can
        // draw both under and over them.
        paintChildren(painter);
        if (paintDefault) {
            this.hooks.paintOverChildren(painter, this.bounds);
        }

        // PAINTED fires after children, with the same reused event object started again, so it
        // sees the finished node.
        if (dispatcher != null && dispatcher.hasHandlers(Component.PAINTED)) {
            dispatcher.fire(Component.PAINTED, paintEvent().begin(painter, this.bounds));
        }
    }

    private PaintEventImpl paintEvent() {
        if (this.paintEvent == null) {
            this.paintEvent = new PaintEventImpl(this.facade);
            this.paintEvent.setCauses(this.ui.causes());
        }
        return this.paintEvent;
    }

    /**
     * Paints the children of this node. Should be overridden by subclasses to paint children.
     */
    protected void paintChildren(final org.renvebex.strata.core.paint.CanvasPainter painter) {
    }

    /**
     * Returns this node when it is visible, hit-testable and its bounds contain the point, or
     * {@code null} otherwise. Subclasses may override this to search their children.
     */
    public Node hitTest(final float x, final float y) {
        return this.visible && this.hitTestVisible && this.bounds.contains(x, y) ? this : null;
    }

    /**
     * Subscribe to events fired on this node.
     */
    public final <E extends org.renvebex.strata.api.event.Event> org.renvebex.strata.api.event.Subscription subscribe(
            final org.renvebex.strata.api.event.EventType<E> type, final int priority,
            final org.renvebex.strata.api.event.EventHandler<? super E> handler) {
        checkThread();
        if (this.dispatcher == null) {
            this.dispatcher = new EventDispatcher();
        }

        var subscription = this.dispatcher.subscribe(type, priority, handler);

        // giving a MEASURED handler authority over the size requires the size to be measured
        if (type != Component.MEASURED) {
            return subscription;
        }

        // Adding or removing a MEASURED handler can change the size, so the layout is invalidated
        // both on subscribe and on unsubscribe.
        invalidateLayout();
        return () -> {
            subscription.unsubscribe();
            invalidateLayout();
        };
    }

    /**
     * Binds a typed reactive {@code source} to the property {@code key}. A new binding for the
     * same property replaces and releases the previous one; while attached, the binding is
     * evaluated immediately.
     */
    public final <V> void bind(final PropertyKey<?, V> key, final org.renvebex.strata.api.state.Source<V> source) {
        checkThread();
        var binding = new org.renvebex.strata.core.state.Binding<V>(this.facade, key, source, this.ui::causes);
        if (this.bindings == null) {
            this.bindings = new LinkedHashMap<>();
        }

        // Bindings are keyed by property name, so two keys with the same name replace each other.
        var replaced = this.bindings.put(key.name(), binding);
        if (replaced != null) {
            replaced.release();
        }

        var root = this.root;
        if (root != null) {
            // An unattached binding is kept and attached later in attach; it is evaluated
            // immediately only here.
            binding.attach(root.bindingQueue());
            binding.evaluate();
        }
    }

    /**
     * Releases a binding set on the property {@code key}, leaving the property as it is now.
     */
    public final void unbind(final PropertyKey<?, ?> key) {
        checkThread();
        if (this.bindings == null) {
            return;
        }

        var removed = this.bindings.remove(key.name());
        if (removed != null) {
            removed.release();
        }
    }

    /**
     * Returns whether the given event type has a handler on this node or, for bubbling types, on
     * a node along its route.
     */
    public final boolean isHandled(final org.renvebex.strata.api.event.EventType<?> type) {
        var input = EventRouter.isInput(type);
        Node node = this;
        while (node != null) {
            var dispatcher = node.dispatcher;
            if (dispatcher != null && dispatcher.hasHandlers(type)) {
                return true;
            }
            // Non-bubbling types stop after this node; bubbling ones follow the router's route
            // from the original target.
            node = type.bubbles() ? EventRouter.next(node, this, input) : null;
        }

        return false;
    }

    /**
     * Offers this control an action before it is taken.
     *
     * <p>The request is dispatched only when it is handled and the current cause originates from
     * the user; a handler may cancel it. Returns whether the control should go ahead.
     */
    public final boolean request(final org.renvebex.strata.api.event.EventType<?> type) {
        requireClass(type, org.renvebex.strata.api.event.control.RequestEvent.class);
        // Requests fire only for user-caused actions with a handler; programmatic changes always
        // go ahead without an event.
        if (!isHandled(type)
                || !(this.ui.causes().origin() instanceof org.renvebex.strata.api.event.cause.Origin.User)) {
            return true;
        }

        var event =
                dispatchControl(
                        type,
                        new RequestEventImpl<>(this.facade),
                        this);
        return !event.isCancelled();
    }

    /**
     * Offers this control a change before it is applied. Works as {@link #request(EventType)},
     * but carries the proposed value, which handlers may replace.
     *
     * <p>{@code apply} runs only when the change was not cancelled, with the final value.
     */
    public final <V> void request(final org.renvebex.strata.api.event.EventType<?> type, final V value, final java.util.function.Consumer<? super V> apply) {
        requireClass(type, org.renvebex.strata.api.event.control.ValueRequestEvent.class);
        Objects.requireNonNull(apply, "apply");

        // Without a handler or user cause, the original value is applied directly with no event.
        if (!isHandled(type)
                || !(this.ui.causes().origin() instanceof org.renvebex.strata.api.event.cause.Origin.User)) {
            apply.accept(value);
            return;
        }

        var event =
                dispatchControl(
                        type,
                        new org.renvebex.strata.core.event.ValueRequestEventImpl<>(this.facade, value),
                        this);

        if (!event.isCancelled()) {
            apply.accept(event.value());
        }
    }

    /**
     * Reports a completed change on this control: repaints, and dispatches the event when it is
     * handled.
     */
    public final void report(final org.renvebex.strata.api.event.EventType<?> type) {
        requireClass(type, org.renvebex.strata.api.event.control.ControlEvent.class);

        // The repaint happens even when no one handles the event, since the control's state
        // already changed.
        repaint();
        if (isHandled(type)) {
            dispatchControl(
                    type,
                    new org.renvebex.strata.core.event.ControlEventImpl<>(this.facade),
                    this);
        }
    }

    /**
     * Reports a completed change like {@link #report(EventType)}, with the value before and after
     * the change.
     */
    public final <V> void report(final org.renvebex.strata.api.event.EventType<?> type, final V value, final V previous) {
        requireClass(type, org.renvebex.strata.api.event.control.ValueEvent.class);

        repaint();
        if (isHandled(type)) {
            dispatchControl(
                    type,
                    new org.renvebex.strata.core.event.ValueEventImpl<>(this.facade, value, previous),
                    this);
        }
    }

    private static <E extends EventImpl> E dispatchControl(
            final org.renvebex.strata.api.event.EventType<?> type,
            final E event,
            final Node target) {
        @SuppressWarnings("unchecked")
        final var typed = (org.renvebex.strata.api.event.EventType<? super E>) type;
        return EventRouter.dispatch(typed, event, target);
    }

    private static void requireClass(final org.renvebex.strata.api.event.EventType<?> type, final Class<?> eventClass) {
        Objects.requireNonNull(type, "type");
        // Event classes are compared exactly, so a subclass of the expected event class is
        // rejected.
        if (type.eventClass() != eventClass) {
            throw new IllegalArgumentException(type + " is not a " + eventClass.getSimpleName() + " type");
        }
    }

    /**
     * Returns an immutable snapshot of this node.
     */
    public final org.renvebex.strata.api.component.ComponentSnapshot snapshot() {
        return new org.renvebex.strata.api.component.ComponentSnapshot(
                this.facade,
                this.visible, this.enabled, this.hovered, this.pressed, this.focused,
                this.margin, this.minWidth, this.maxWidth, this.minHeight, this.maxHeight,
                this.horizontalAlignment, this.verticalAlignment,
                this.bounds, this.desiredWidth, this.desiredHeight,
                this.hooks.snapshotState());
    }

    /**
     * Returns whether this node backs a content part component.
     */
    public final boolean isContent() {
        return this.content;
    }

    /**
     * Marks whether this node backs a content part.
     */
    final void setContent(final boolean content) {
        this.content = content;
    }

    /**
     * Returns the event dispatcher, or {@code null} when nothing has subscribed yet.
     */
    public final org.renvebex.strata.core.event.EventDispatcher dispatcherOrNull() {
        return this.dispatcher;
    }

    /**
     * Dispatches {@code event} along this node's route and returns it.
     */
    public final <E extends org.renvebex.strata.core.event.EventImpl> E fire(
            final org.renvebex.strata.api.event.EventType<? super E> type, final E event) {
        return EventRouter.dispatch(type, event, this);
    }

    /**
     * Runs the component's default action for the given event.
     */
    public final void defaultAction(
            final org.renvebex.strata.api.event.EventType<?> type, final org.renvebex.strata.api.event.Event event) {
        this.hooks.handle(type, event);
    }

    /**
     * Returns the keys of the properties whose styles this node paints with, see
     * {@link NodeHooks#requiredStyleKeys()}.
     */
    public final java.util.Set<String> requiredStyleKeys() {
        return this.hooks.requiredStyleKeys();
    }

    /**
     * Applies a theme to this node, resolved through the parent's child theme when there is a
     * parent. A theme margin is recomputed unless an explicit margin was set, and the layout is
     * invalidated.
     */
    public final void applyTheme(final org.renvebex.strata.api.theme.Theme theme) {
        Objects.requireNonNull(theme, "theme");

        // The parent may derive a different child theme, so the stored theme can differ from the
        // argument.
        this.theme = this.parent != null ? this.parent.childTheme(theme) : theme;

        // An explicit margin always wins over the theme margin, on every theme change.
        if (this.themeMargin != null && !this.marginSet) {
            this.margin = this.themeMargin.apply(this.theme);
        }

        // The hooks see the resolved theme before the layout is invalidated.
        this.hooks.applyTheme(this.theme);

        invalidateLayout();
    }

    /**
     * Returns the theme applied to this node, or {@code null} while none reached it.
     */
    public final org.renvebex.strata.api.theme.Theme theme() {
        return this.theme;
    }

    /**
     * Switches a named style state on or off for this node.
     */
    public final void setStyleState(final String state, final boolean on) {
        styleStates().set(state, on);
    }

    /**
     * Returns whether the named style state is switched on for this node.
     */
    public final boolean hasStyleState(final String state) {
        return this.styleStates != null && this.styleStates.isOn(state);
    }

    /**
     * Resolves a themed paint for this node's current style states, {@code fallback} when no
     * theme is applied or nothing styles it.
     */
    public final org.renvebex.strata.api.theme.Paint stylePaint(
            final String key, final org.renvebex.strata.api.theme.Paint fallback) {
        Objects.requireNonNull(key, "key");
        var theme = this.theme;
        if (theme == null) {
            return fallback;
        }

        var states = styleStates();
        return states.paint(theme, key, fallback, styleCombination(states));
    }

    /**
     * Resolves a themed text style, the twin of {@link #stylePaint(String, Paint)}.
     */
    public final org.renvebex.strata.api.text.TextStyle styleText(
            final String key, final org.renvebex.strata.api.text.TextStyle fallback) {
        Objects.requireNonNull(key, "key");
        var theme = this.theme;
        if (theme == null) {
            return fallback;
        }

        var states = styleStates();
        return states.text(theme, key, fallback, styleCombination(states));
    }

    private StyleStates styleStates() {
        if (this.styleStates == null) {
            this.styleStates =
                    new StyleStates();
        }
        return this.styleStates;
    }

    private long styleCombination(final StyleStates states) {
        return states.combination(
                !this.facade.isEffectivelyEnabled(), this.pressed, this.hovered,
                isFocusVisible(), this.focused);
    }

    /**
     * Returns this node's id, or an empty {@link java.util.Optional} for none.
     */
    public final java.util.Optional<String> id() {
        return java.util.Optional.ofNullable(this.id);
    }

    /**
     * Sets this node's id.
     */
    public final void setId(final String id) {
        this.id = id;
    }

    /**
     * Returns the parent as a node, or `null` when there is none.
     */
    public final ContainerNode parentNode() {
        return this.parent;
    }

    /**
     * Returns the parent component, or `null` when there is none.
     */
    public final Component<?> parent() {
        return this.parent == null ? null : this.parent.facade();
    }

    /**
     * Returns the parent component as the given type, or an empty {@link java.util.Optional}
     * when there is no parent or it is not of that type.
     */
    public final <P> java.util.Optional<P> parent(final Class<P> type) {
        Objects.requireNonNull(type, "type");
        var parent = parent();
        return type.isInstance(parent) ? java.util.Optional.of(type.cast(parent)) : java.util.Optional.empty();
    }

    /**
     * Returns the closest ancestor component of the given type, or an empty
     * {@link java.util.Optional} when no ancestor of that type exists.
     */
    public final <A> java.util.Optional<A> ancestor(final Class<A> type) {
        Objects.requireNonNull(type, "type");
        var node = this.parent;
        while (node != null) {
            var candidate = node.facade();
            if (type.isInstance(candidate)) {
                return java.util.Optional.of(type.cast(candidate));
            }
            node = node.parentNode();
        }
        return java.util.Optional.empty();
    }

    /**
     * Sets the parent.
     */
    final void setParent(final ContainerNode parent) {
        this.parent = parent;
    }

    /**
     * Returns the Root this node is part of, `null` while it is outside a tree.
     */
    public final Root root() {
        return this.root;
    }

    /**
     * Returns whether this node is part of a tree with a Root.
     */
    public final boolean isAttached() {
        return this.root != null;
    }

    public final Environment environment() {
        return this.ui.environment();
    }

    /**
     * Marks this node as part of a tree, applying the tree's theme when it has one and attaching
     * the node's bindings.
     */
    final void attach(final Root root) {
        this.root = root;

        // A Root without a theme leaves any previously applied theme in place.
        if (root.theme() != null) {
            applyTheme(root.theme());
        }

        if (this.bindings != null) {
            for (var binding : this.bindings.values()) {
                // Each binding is attached and reported to the Root; evaluation is left to the
                // Root's queue here, unlike bind.
                binding.attach(root.bindingQueue());
                root.bindingAttached(binding);
            }
        }
    }

    /**
     * Fires the Attached lifecycle event once while this node is attached.
     */
    final void fireAttached() {
        // The flag makes Attached fire at most once per attachment, even if called repeatedly.
        if (this.root == null || this.attachedFired) {
            return;
        }

        this.attachedFired = true;

        // the hooks run before the listeners, so listeners see what the hooks set up
        this.hooks.attached();

        var dispatcher = this.dispatcher;
        if (dispatcher != null && dispatcher.hasHandlers(Component.ATTACHED)) {
            var event = new org.renvebex.strata.core.event.LifecycleEventImpl(this.facade);
            event.setCauses(this.ui.causes());
            dispatcher.fire(Component.ATTACHED, event);
        }
    }

    /**
     * Fires the Detached lifecycle event when Attached was fired, then runs the detached hook.
     */
    final void fireDetached() {
        if (!this.attachedFired) {
            return;
        }

        // The flag is cleared before listeners run, so a nested call cannot fire Detached twice.
        this.attachedFired = false;

        try {
            var dispatcher = this.dispatcher;
            if (dispatcher != null && dispatcher.hasHandlers(Component.DETACHED)) {
                var event = new org.renvebex.strata.core.event.LifecycleEventImpl(this.facade);
                event.setCauses(this.ui.causes());
                dispatcher.fire(Component.DETACHED, event);
            }
        } finally {
            // The detached hook always runs, even when a Detached listener throws.
            this.hooks.detached();
        }
    }

    /**
     * Calls the {@link NodeHooks#released() release hook} of this node.
     */
    final void released() {
        this.hooks.released();
    }

    /**
     * Detaches this node from its Root, detaching its bindings and clearing hover, press and
     * focus.
     */
    final void detach() {
        if (this.bindings != null) {
            for (var binding : this.bindings.values()) {
                binding.detach();
            }
        }

        // The Root is cleared before the pointer and focus flags, so transient state never carries
        // over to the next attachment.
        this.root = null;
        this.hovered = false;
        this.pressed = false;
        this.focused = false;
    }

    /**
     * Requests keyboard focus for this node, returning whether it was granted.
     */
    public final boolean requestFocus() {
        return this.root != null && this.root.requestFocus(this);
    }

    /**
     * Returns whether the node accepts keyboard character input.
     */
    public final boolean acceptsTextInput() {
        return this.hooks.acceptsTextInput();
    }

    /**
     * Returns how the node accepts character input. Only meaningful while the node
     * {@linkplain #acceptsTextInput() accepts text input}.
     */
    public final TextInputKind textInputKind() {
        return this.hooks.textInputKind();
    }

    /**
     * Returns whether the pointer is currently over the component.
     */
    public final boolean isHovered() {
        return this.hovered;
    }

    /**
     * Sets the hovered state.
     */
    final void setHovered(final boolean hovered) {
        this.hovered = hovered;
    }

    /**
     * Returns whether the pointer is over this component or one of its descendants.
     */
    public final boolean isHoverWithin() {
        return this.root != null && this.root.isHoverWithin(this);
    }

    /**
     * Returns whether keyboard focus is on this component or one of its descendants.
     */
    public final boolean isFocusWithin() {
        return this.root != null && this.root.isFocusWithin(this);
    }

    /**
     * Returns whether the pointer presses the component.
     */
    public final boolean isPressed() {
        return this.pressed;
    }

    /**
     * Sets the pressed state.
     */
    final void setPressed(final boolean pressed) {
        this.pressed = pressed;
    }

    /**
     * Returns whether the component has the keyboard focus.
     */
    public final boolean isFocused() {
        return this.focused;
    }

    /**
     * Returns whether this node is focused and its Root currently shows focus.
     */
    public final boolean isFocusVisible() {
        return this.focused && this.root != null && this.root.isFocusVisible();
    }

    /**
     * Sets the focused state.
     */
    final void setFocused(final boolean focused) {
        this.focused = focused;
    }

    /**
     * Returns the node this node delegates focus handling to, see {@link #setFocusDelegate(Node)}.
     */
    public final Node focusDelegate() {
        return this.focusDelegate;
    }

    /**
     * Returns the node that delegates its focus handling to this one, or `null` when there is
     * none.
     */
    public final Node focusOwner() {
        return this.focusOwner;
    }

    /**
     * Delegates this node's focus handling to another node, making this node itself neither
     * focusable nor tabbable.
     */
    final void setFocusDelegate(final Node delegate) {
        // The previous delegate's back link is cleared first so a node is the owner of at most one
        // delegate.
        if (this.focusDelegate != null) {
            this.focusDelegate.focusOwner = null;
        }
        this.focusDelegate = delegate;
        delegate.focusOwner = this;
        // Delegation turns off this node's own focus and tab flags; calling setFocusable later can
        // turn them on again.
        this.focusable = false;
        this.tabbable = false;
        treeChanged();
    }

    /**
     * Returns whether this component is visible and participates in layout.
     */
    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Sets the visibility, invalidating size and layout.
     */
    public final void setVisible(final boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            invalidateLayout();
            treeChanged();
        }
    }

    /**
     * Returns whether hit testing can find this component.
     */
    public final boolean isHitTestVisible() {
        return this.hitTestVisible;
    }

    /**
     * Sets whether hit testing can find this component, see {@link Component#setHitTestVisible}.
     */
    public final void setHitTestVisible(final boolean visible) {
        if (this.hitTestVisible != visible) {
            this.hitTestVisible = visible;
            treeChanged();
        }
    }

    /**
     * Returns whether this component is enabled for input.
     */
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Sets whether this component is enabled for input, notifying the hooks of the change and,
     * when disabling, of the disabling.
     */
    public final void setEnabled(final boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            treeChanged();
            this.hooks.enabledChanged();
            if (!enabled) {
                this.hooks.disabled();
            }
        }
    }

    /**
     * Returns whether this component can receive keyboard focus.
     */
    public final boolean isFocusable() {
        // The flag alone is not enough: only components implementing Focusable can take focus.
        return this.focusable && this.facade instanceof org.renvebex.strata.api.component.Focusable;
    }

    /**
     * Sets whether this node itself can receive keyboard focus, see
     * {@link org.renvebex.strata.api.component.Focusable}.
     */
    public final void setFocusable(final boolean focusable) {
        this.focusable = focusable;
        treeChanged();
    }

    /**
     * Returns whether this component participates in keyboard focus traversal with the Tab key.
     */
    public final boolean isTabbable() {
        return this.tabbable;
    }

    /**
     * Sets whether this focusable component is reachable with the Tab key.
     */
    public final void setTabbable(final boolean tabbable) {
        this.tabbable = tabbable;
        treeChanged();
    }

    /**
     * Returns the explicit tab-order index, see {@link Component#tabIndex()}.
     */
    public final int tabIndex() {
        return this.tabIndex;
    }

    /**
     * Sets the explicit tab-order index, see {@link Component#setTabIndex(int)}.
     */
    public final void setTabIndex(final int tabIndex) {
        this.tabIndex = tabIndex;
        treeChanged();
    }

    /**
     * Returns the pointer shape while hovering, or `null` when none is set or the component
     * does not implement {@link HasCursor}.
     */
    public final CursorKind cursor() {
        return this.facade instanceof org.renvebex.strata.api.component.HasCursor ? this.cursor : null;
    }

    /**
     * Sets the pointer shape for this component; it is only reported for components
     * implementing {@link HasCursor}.
     */
    public final void setCursor(final org.renvebex.strata.api.component.CursorKind cursor) {
        this.cursor = cursor;
        repaint();
    }

    /**
     * Returns the margin around this component.
     */
    public final Insets margin() {
        return this.margin;
    }

    /**
     * Sets an explicit margin, overriding a theme margin computed by
     * {@link #setThemeMargin(Function)}.
     */
    public final void setMargin(final Insets margin) {
        this.margin = Objects.requireNonNull(margin, "margin");
        this.marginSet = true;
        invalidateLayout();
    }

    /**
     * Sets a theme margin, computed against the applied theme and re-computed whenever the
     * theme changes while no explicit margin was set.
     */
    public final void setThemeMargin(final Function<Theme, Insets> margin) {
        this.themeMargin = Objects.requireNonNull(margin, "margin");
        if (!this.marginSet) {
            // Without an applied theme the margin is computed against an empty placeholder theme,
            // so the function never receives null.
            this.margin = margin.apply(this.theme != null ? this.theme : NO_THEME);
            invalidateLayout();
        }
    }

    /**
     * Returns the minimum content width.
     */
    public final float minWidth() {
        return this.minWidth;
    }

    /**
     * Returns the maximum content width.
     */
    public final float maxWidth() {
        return this.maxWidth;
    }

    /**
     * Returns the minimum content height.
     */
    public final float minHeight() {
        return this.minHeight;
    }

    /**
     * Returns the maximum content height.
     */
    public final float maxHeight() {
        return this.maxHeight;
    }

    /**
     * Sets the minimum content size.
     */
    public final void setMinSize(final float minWidth, final float minHeight) {
        // The negated comparisons also reject NaN, since every comparison with NaN is false.
        if (!(minWidth >= 0) || !(minHeight >= 0) || Float.isInfinite(minWidth) || Float.isInfinite(minHeight)) {
            throw new IllegalArgumentException(
                    "A minimum size must be finite and not negative: " + minWidth + " by " + minHeight);
        }

        this.minWidth = minWidth;
        this.minHeight = minHeight;
        invalidateLayout();
    }

    /**
     * Sets the maximum content size, {@link Float#POSITIVE_INFINITY} for no limit.
     */
    public final void setMaxSize(final float maxWidth, final float maxHeight) {
        // NaN fails the comparison too, so it's caught here
        if (!(maxWidth >= 0) || !(maxHeight >= 0)) {
            throw new IllegalArgumentException(
                    "A maximum size must not be negative or NaN: " + maxWidth + " by " + maxHeight);
        }

        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        invalidateLayout();
    }

    /**
     * Locks the content width to a fixed value, clamped to the size limits.
     */
    public final void setWidth(final float width) {
        this.explicitWidth = fixedLength(width, "width");
        invalidateLayout();
    }

    /**
     * Locks the content height to a fixed value, clamped to the size limits.
     */
    public final void setHeight(final float height) {
        this.explicitHeight = fixedLength(height, "height");
        invalidateLayout();
    }

    /**
     * Returns the fixed content width, or {@link #UNSET} when the node is not locked.
     */
    public final float fixedWidth() {
        return this.explicitWidth;
    }

    /**
     * Returns the fixed content height, or {@link #UNSET} when the node is not locked.
     */
    public final float fixedHeight() {
        return this.explicitHeight;
    }

    private static float fixedLength(final float length, final String name) {
        // NaN is the unset state and passes through; infinity is no size at all
        if (!Float.isNaN(length) && (length < 0 || Float.isInfinite(length))) {
            throw new IllegalArgumentException("A fixed " + name + " must be finite and not negative: " + length);
        }
        return length;
    }

    /**
     * Returns the horizontal alignment within the slot.
     */
    public final HorizontalAlignment horizontalAlignment() {
        return this.horizontalAlignment;
    }

    /**
     * Returns the vertical alignment within the slot.
     */
    public final VerticalAlignment verticalAlignment() {
        return this.verticalAlignment;
    }

    /**
     * Sets the alignment within the slot, {@link HorizontalAlignment#STRETCH}/
     * {@link VerticalAlignment#STRETCH} fill it.
     */
    public final void setAlignment(final HorizontalAlignment horizontal, final VerticalAlignment vertical) {
        this.horizontalAlignment = Objects.requireNonNull(horizontal, "horizontal");
        this.verticalAlignment = Objects.requireNonNull(vertical, "vertical");
        invalidateLayout();
    }

    /**
     * Returns the flow direction this node's content runs in: its own one or the nearest
     * ancestor's, otherwise the Root's, or the language direction when not attached.
     */
    public final FlowDirection flowDirection() {
        var node = this;
        // The walk ends at the first node with its own direction; at the top it falls back to the
        // Root or the language default.
        while (node.flowDirection == null) {
            if (node.parent == null) {
                return node.root != null ? node.root.flowDirection() : Root.languageDirection();
            }
            node = node.parent;
        }

        return node.flowDirection;
    }

    /**
     * Returns the flow direction set on this node itself, or `null` when it inherits one.
     */
    public final FlowDirection ownFlowDirection() {
        return this.flowDirection;
    }

    /**
     * Sets the flow direction for this node and everything beneath it, invalidating the whole
     * subtree for remeasurement.
     */
    public final void setFlowDirection(final FlowDirection direction) {
        if (direction == this.flowDirection) {
            return;
        }

        checkThread();
        this.flowDirection = direction;
        // the Root's content invalidates through the Root, any other node its own subtree
        if (this.root != null && this.root.content() == this) {
            this.root.invalidateText();
        } else {
            invalidateSubtree();
        }
    }

    private void invalidateSubtree() {
        markSubtree();
        invalidateLayout();
    }

    /**
     * Dirtying the whole subtree is needed because cached children would otherwise keep results
     * measured for the old direction.
     */
    private void markSubtree() {
        this.measureDirty = true;
        this.minimumDirty = true;
        this.arrangeDirty = true;

        if (this instanceof ContainerNode container) {
            for (var child : container.childNodes()) {
                child.markSubtree();
            }
        }
    }

    /**
     * Returns the horizontal offset, see {@link #setOffset(float, float)}.
     */
    public final float offsetX() {
        return this.offsetX;
    }

    /**
     * Returns the vertical offset, see {@link #setOffset(float, float)}.
     */
    public final float offsetY() {
        return this.offsetY;
    }

    /**
     * Offsets this node's arranged bounds by the given distances, leaving its slot untouched.
     */
    public final void setOffset(final float offsetX, final float offsetY) {
        // Exact equality skips rearranging when nothing moved.
        if (this.offsetX == offsetX && this.offsetY == offsetY) {
            return;
        }

        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Offsets change only the arrangement, never the measured size.
        invalidateArrangement();
    }

    /**
     * Returns the render opacity of this node and everything below it, from 0 (invisible) to 1.
     */
    public final float opacity() {
        return this.opacity;
    }

    /**
     * Sets the render opacity, from 0 to 1; 0 paints nothing without affecting layout or hit
     * testing.
     */
    public final void setOpacity(final float opacity) {
        // The negated comparisons reject NaN as well as values outside 0 to 1.
        if (!(opacity >= 0) || !(opacity <= 1)) {
            throw new IllegalArgumentException("An opacity must be from 0 to 1: " + opacity);
        }

        if (this.opacity != opacity) {
            this.opacity = opacity;
            repaint();
        }
    }

    /**
     * Returns the paint order index among this node's siblings.
     */
    public final int zIndex() {
        return this.zIndex;
    }

    /**
     * Sets the paint order index among this node's siblings, see {@link #zIndex()}.
     */
    public final void setZIndex(final int zIndex) {
        if (this.zIndex == zIndex) {
            return;
        }

        this.zIndex = zIndex;
        // The parent is told so it can reorder its children for painting.
        if (this.parent != null) {
            this.parent.paintOrderChanged();
        }
        repaint();
    }

    /**
     * Returns this node's paint sequence among its siblings.
     */
    final long paintSequence() {
        return this.paintSequence;
    }

    final void setPaintSequence(final long paintSequence) {
        this.paintSequence = paintSequence;
    }

    /**
     * Returns the border frame, {@link org.renvebex.strata.api.theme.Border#NONE} when no
     * border was set.
     */
    public final Border border() {
        return this.border;
    }

    /**
     * Sets the border frame painted over the background, see
     * {@link org.renvebex.strata.api.theme.Border}.
     */
    public final void setBorder(final Border border) {
        this.border = Objects.requireNonNull(border, "border");
        repaint();
    }

    /**
     * Returns the tooltip, `null` when none was set or the component does not implement
     * {@link HasTooltip}.
     */
    public final Tooltip tooltip() {
        return this.facade instanceof org.renvebex.strata.api.component.HasTooltip ? this.tooltip : null;
    }

    /**
     * Sets the tooltip for this component.
     */
    public final void setTooltip(final Tooltip tooltip) {
        this.tooltip = tooltip;
        composeTooltip();
    }

    /**
     * Sets a notice shown above the tooltip, or `null` to clear it.
     */
    public final void setTooltipNotice(final Text notice) {
        if (Objects.equals(notice, this.tooltipNotice)) {
            return;
        }
        this.tooltipNotice = notice;
        composeTooltip();
    }

    /**
     * Returns the tooltip currently shown, which equals {@link #tooltip()} unless a
     * {@linkplain #setTooltipNotice(Text) notice} is set, in which case the notice is placed
     * above the tooltip. `null` for a component not implementing {@link HasTooltip}.
     */
    public final Tooltip shownTooltip() {
        if (!(this.facade instanceof org.renvebex.strata.api.component.HasTooltip)) {
            return null;
        }
        // The composed tooltip is kept in sync by composeTooltip whenever the tooltip or notice
        // changes.
        return this.tooltipNotice == null ? this.tooltip : this.noticeTooltip;
    }

    private void composeTooltip() {
        var notice = this.tooltipNotice;
        Tooltip composed;
        // Without a notice no composed tooltip is kept, and shownTooltip returns the plain
        // tooltip.
        if (notice == null) {
            composed = null;
        } else if (this.tooltip == null) {
            composed = Tooltip.text(notice);
        } else if (this.tooltip instanceof Tooltip.Lines lines) {
            // The notice goes first so it appears above the existing lines.
            var all = new java.util.ArrayList<Text>(lines.lines().size() + 1);
            all.add(notice);
            all.addAll(lines.lines());
            composed = Tooltip.lines(all);
        } else if (this.tooltip instanceof Tooltip.Custom custom) {
            // A custom tooltip is stacked under a text view of the notice, built each time the
            // tooltip is shown.
            composed = Tooltip.of(ui -> ui.stackPanel().add(new TooltipView((ComponentFactoryImpl) ui, Tooltip.text(notice))).add(custom.builder().apply(ui)));
        } else {
            throw new MatchException(null, null);
        }

        this.noticeTooltip = composed;
        if (this.root != null) {
            this.root.tooltipChanged(this);
        }
    }

    /**
     * Returns the context menu, `null` when none was set or the component does not implement
     * {@link HasContextMenu}.
     */
    public final org.renvebex.strata.api.control.attribute.popup.Popup<?> contextMenu() {
        return this.facade instanceof org.renvebex.strata.api.component.HasContextMenu ? this.contextMenu : null;
    }

    /**
     * Sets the context menu of this component.
     */
    public final void setContextMenu(final Popup<?> popup) {
        this.contextMenu = popup;
    }

    /**
     * Returns the paint filling the bounds behind the drawing.
     */
    public final Paint background() {
        return this.background;
    }

    /**
     * Sets the background paint filling a node's bounds before the hooks paint, the node
     * counterpart of `setBackground` on a component.
     */
    public final void setBackground(final Paint background) {
        this.background = Objects.requireNonNull(background, "background");
        repaint();
    }

    /**
     * Notifies the Root that the tree changed.
     */
    private void treeChanged() {
        if (this.root != null) {
            this.root.treeChanged();
        }
    }

    @Override
    public String toString() {
        return "Node[" + this.facade + "]";
    }
}
