package org.renvebex.strata.core.node;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.event.Event;
import org.renvebex.strata.api.event.EventHandler;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ControlEvent;
import org.renvebex.strata.api.event.control.RequestEvent;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.Environment;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.TextInputKind;
import org.renvebex.strata.api.layout.FlowDirection;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.VerticalAlignment;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Border;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.layout.Flow;

/**
 * The base for built-in components: a thin fa&#231;ade over
 * {@link Node} that supplies the typed {@link #node()} and any per-component state
 * accessors. Subclasses override the protected {@code on*} hooks to react to
 * lifecycle and input, paint themselves via {@link #paint(Painter, Rect)}, and measure
 * themselves via {@link #measure(MeasureContext, float, float)}.
 *
 * <p>The public accessors are final and forward to the node, so every component gets
 * consistent behaviour. The protected hooks described above are the customisation seams.
 *
 * @param <T> the concrete component type.
 */
public abstract class BuiltInComponent<T extends Component<T>> implements Component<T> {

    /**
     * Created once in the constructor and never replaced, so a component and its node stay paired
     * one-to-one for the component's whole life.
     */
    private final Node node;

    /**
     * The constructor leaf components use: it builds a plain {@link Node}.
     */
    protected BuiltInComponent(final ComponentFactoryImpl factory) {
        // Leaf components pass container=false and composite=false, so they always get a plain
        // Node with no child list.
        this(factory, false, false);
    }

    /**
     * Builds a {@link ContainerNode} when {@code container} is set, otherwise a plain {@link Node}. Components that are
     * {@link Focusable} start out focusable and tabbable.
     */
    BuiltInComponent(final ComponentFactoryImpl factory, final boolean container, final boolean composite) {
        // Checked first, so a null factory fails here with the parameter name rather than inside
        // the node constructor.
        Objects.requireNonNull(factory, "factory");
        // Hooks is an inner class bound to this instance. The node receives it while the subclass
        // constructor has not yet run, so any hook the node calls during its own construction sees
        // subclass fields still at their defaults.
        final BuiltInComponent<T>.Hooks hooks = new Hooks();
        // The container flag fixes the node type for good. BuiltInComposite later casts node() to
        // ContainerNode and relies on this choice.
        this.node = container
                ? new ContainerNode(factory, this, hooks, composite)
                : new Node(factory, this, hooks);
        // The test is on the runtime class, so any subclass that implements Focusable gets these
        // defaults. They are set on the component's own node because no focus delegate can exist
        // yet.
        if (this instanceof Focusable) {
            this.node.setFocusable(true);
            this.node.setTabbable(true);
        }
    }

    protected Node node() {
        return this.node;
    }

    /** The {@link Node} of another component. */
    protected final Node nodeOf(final Component<?> component) {
        // The lookup goes through this component's factory, so the other component must be one
        // that factory knows.
        return this.node.factory().nodeOf(component);
    }

    /**
     * The {@link Root} of the factory that built this component.
     */
    protected final Root hostRoot() {
        // Always the root of the building factory, even while this node is detached. That differs
        // from motionAnimator and the press checks, which use the node's own root.
        return this.node.factory().root();
    }

    /// The animator of the root this component's node belongs to, or {@code null} while the node has no root.
    protected final org.renvebex.strata.api.animation.Animator motionAnimator() {
        final Root root = this.node.root();
        // Null while detached, so callers must check the result before animating.
        return root == null ? null : root.animator();
    }

    /**
     * Whether a successful activation should move keyboard focus to the component, as the node's {@link Root} reports it.
     * {@code false} while the node has no root.
     */
    protected final boolean isFocusFromPress() {
        final Root root = this.node.root();
        return root != null && root.isFocusFromPress();
    }

    /**
     * Whether a component should perform its action on press rather than on click, as the node's {@link Root} reports it.
     * {@code false} while the node has no root.
     */
    protected final boolean activatesOnPress() {
        final Root root = this.node.root();
        return root != null && root.activatesOnPress();
    }

    @SuppressWarnings("unchecked")
    protected final T self() {
        // Unchecked cast. It holds only when a subclass declares itself as T, for example class
        // Button extends BuiltInComponent<Button>.
        return (T) this;
    }

    /** This component's resolved {@link Environment}. */
    protected final Environment environment() {
        return this.node.environment();
    }

    // ---- Overridable hooks -------------------------------------------------

    /** Measures this component's preferred size within the given constraints &#8212; <em>this is the one method every subclass implements</em>. */
    protected abstract Size measure(MeasureContext context, float widthConstraint, float heightConstraint);

    /** The minimum size of this component; zero by default. */
    protected Size measureMinimum(final MeasureContext context) {
        // A zero minimum lets layout shrink the component to nothing unless a subclass reports
        // more.
        return Size.ZERO;
    }

    /** The baseline offset from the top of this component's bounds, or {@link Float#NaN} when unknown. */
    protected float baseline() {
        // NaN means "no baseline". Callers must test it with Float.isNaN, because NaN never
        // compares equal to itself.
        return Float.NaN;
    }

    /** Paints this component's visual. Subclasses that do nothing may leave this empty. */
    protected void paint(final Painter painter, final Rect bounds) {
    }

    /** The theme style keys this component reads. */
    protected Set<String> requiredStyleKeys() {
        // An immutable empty set: the component reads no theme keys, and callers cannot add to the
        // returned set.
        return Set.of();
    }

    /** Called when a theme is applied to this component; does nothing by default. */
    protected void onApplyTheme(final Theme theme) {
    }

    /** Called when this component is attached. */
    protected void onAttached() {
    }

    /** Called when this component is detached. */
    protected void onDetached() {
    }

    /**
     * Whether this component accepts keyboard text input; {@code false} by default.
     */
    protected boolean acceptsTextInput() {
        return false;
    }

    /** The kind of text input this component accepts. */
    protected TextInputKind textInputKind() {
        return TextInputKind.TEXT;
    }

    /** Called when this component's enabled state changes. */
    protected void onEnabledChanged() {
    }

    /** Called when this component becomes disabled. */
    protected void onDisabled() {
    }

    /** Called when this component is released. */
    protected void onReleased() {
    }

    /** Called when a press lands within this component, with the pressed {@code target}. */
    protected void onPressWithin(final Component<?> target) {
    }

    /** Asks this component to scroll for a pointer near its edge; returns whether it scrolled. Scrolls nothing by default. */
    protected boolean onEdgeScroll(final float contentX, final float contentY) {
        // Returning false reports that nothing scrolled.
        return false;
    }

    /** Reacts to the pointer entering this component. */
    protected void onPointerEnter(final org.renvebex.strata.api.event.input.PointerEvent event) {
    }

    /** Reacts to the pointer leaving this component. */
    protected void onPointerExit(final org.renvebex.strata.api.event.input.PointerEvent event) {
    }

    /** Reacts to pointer movement over this component. */
    protected void onPointerMove(final org.renvebex.strata.api.event.input.PointerEvent event) {
    }

    /** Reacts to a pointer button being pressed on this component. */
    protected void onPointerPress(final org.renvebex.strata.api.event.input.PointerButtonEvent event) {
    }

    /** Reacts to a pointer button being released on this component. */
    protected void onPointerRelease(final org.renvebex.strata.api.event.input.PointerButtonEvent event) {
    }

    /** Reacts to a click on this component. */
    protected void onClick(final org.renvebex.strata.api.event.input.PointerButtonEvent event) {
    }

    /** Reacts to a drag starting on this component. */
    protected void onDragStart(final org.renvebex.strata.api.event.input.DragEvent event) {
    }

    /** Reacts to a drag moving. */
    protected void onDrag(final org.renvebex.strata.api.event.input.DragEvent event) {
    }

    /** Reacts to a drag ending. */
    protected void onDragEnd(final org.renvebex.strata.api.event.input.DragEvent event) {
    }

    /** Reacts to a dragged payload entering this component. */
    protected void onDragEnter(final org.renvebex.strata.api.event.input.TransferEvent event) {
    }

    /** Reacts to a dragged payload moving over this component. */
    protected void onDragOver(final org.renvebex.strata.api.event.input.TransferEvent event) {
    }

    /** Reacts to a dragged payload leaving this component. */
    protected void onDragExit(final org.renvebex.strata.api.event.input.TransferEvent event) {
    }

    /** Reacts to a payload being dropped on this component. */
    protected void onDrop(final org.renvebex.strata.api.event.input.TransferEvent event) {
    }

    /** Reacts to a transfer completing. */
    protected void onTransferDone(final org.renvebex.strata.api.event.input.TransferEvent event) {
    }

    /** Reacts to a scroll event over this component. */
    protected void onScroll(final org.renvebex.strata.api.event.input.ScrollEvent event) {
    }

    /** Reacts to a key event. */
    protected void onKey(final org.renvebex.strata.api.event.input.KeyEvent event) {
    }

    /** Reacts to a text character. */
    protected void onChar(final org.renvebex.strata.api.event.input.CharEvent event) {
    }

    /** Reacts to this component gaining keyboard focus. */
    protected void onFocusGained(final org.renvebex.strata.api.event.input.FocusEvent event) {
    }

    /** Reacts to this component losing keyboard focus. */
    protected void onFocusLost(final org.renvebex.strata.api.event.input.FocusEvent event) {
    }

    /**
     * Handles an event whose {@link EventType} none of the hooks above covers, receiving both the
     * {@link EventType} and its {@link Event}. Does nothing by default.
     */
    protected void onOtherEvent(final EventType<?> type, final Event event) {
    }

    /**
     * A snapshot of this component's state. The default is {@code null} (stateless).
     */
    protected Object snapshotState() {
        // Null is the stateless marker, so a snapshot of null means there is nothing to restore.
        return null;
    }

    // ---- Package-private layout/container seams (overridden by BuiltInComposite) ----

    /** Arranges children (composites). */
    void arrangeHook(final ArrangeContext context, final Rect bounds) {
    }

    /** Reacts to a child being removed (composites). */
    void childRemovedHook(final Component<?> child) {
    }

    /** The region children are clipped to (composites). */
    Rect childClipHook() {
        // Leaves have no children, so clipping defaults to the component's own bounds.
        // BuiltInComposite replaces this with its childClip hook.
        return bounds();
    }

    /** Paints over the children (composites). */
    void paintOverChildrenHook(final Painter painter, final Rect bounds) {
    }

    /** Reacts to a descendant gaining focus (composites). */
    void descendantFocusedHook(final Component<?> descendant) {
    }

    // ---- Input hooks, dispatched by EventType identity ----

    private void handleEvent(final EventType<?> type, final Event event) {
        // Types are matched by reference, so each EventType must be a single shared constant. Each
        // branch casts the event to the class its type implies, so an event paired with the wrong
        // type throws ClassCastException. The first match wins.
        if (type == org.renvebex.strata.api.event.input.InputEvents.POINTER_ENTER) {
            onPointerEnter((org.renvebex.strata.api.event.input.PointerEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.POINTER_EXIT) {
            onPointerExit((org.renvebex.strata.api.event.input.PointerEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.POINTER_MOVE) {
            onPointerMove((org.renvebex.strata.api.event.input.PointerEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.POINTER_PRESS) {
            onPointerPress((org.renvebex.strata.api.event.input.PointerButtonEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.POINTER_RELEASE) {
            onPointerRelease((org.renvebex.strata.api.event.input.PointerButtonEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.CLICK) {
            onClick((org.renvebex.strata.api.event.input.PointerButtonEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.DRAG_START) {
            onDragStart((org.renvebex.strata.api.event.input.DragEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.DRAG) {
            onDrag((org.renvebex.strata.api.event.input.DragEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.DRAG_END) {
            onDragEnd((org.renvebex.strata.api.event.input.DragEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.DRAG_ENTER) {
            onDragEnter((org.renvebex.strata.api.event.input.TransferEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.DRAG_OVER) {
            onDragOver((org.renvebex.strata.api.event.input.TransferEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.DRAG_EXIT) {
            onDragExit((org.renvebex.strata.api.event.input.TransferEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.DROP) {
            onDrop((org.renvebex.strata.api.event.input.TransferEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.TRANSFER_DONE) {
            onTransferDone((org.renvebex.strata.api.event.input.TransferEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.SCROLL) {
            onScroll((org.renvebex.strata.api.event.input.ScrollEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.KEY) {
            onKey((org.renvebex.strata.api.event.input.KeyEvent) event);
        } else if (type == org.renvebex.strata.api.event.input.InputEvents.CHAR) {
            onChar((org.renvebex.strata.api.event.input.CharEvent) event);
        } else if (type == Focusable.FOCUS_GAINED) {
            onFocusGained((org.renvebex.strata.api.event.input.FocusEvent) event);
        } else if (type == Focusable.FOCUS_LOST) {
            onFocusLost((org.renvebex.strata.api.event.input.FocusEvent) event);
        } else {
            // Any other event type goes to the onOtherEvent hook.
            onOtherEvent(type, event);
        }
    }

    /**
     * The {@link NodeHooks} this component supplies to its node: each entry forwards to the matching method above.
     */
    private final class Hooks implements NodeHooks {

        /**
         * Kept private and inner so the NodeHooks methods are not part of the component's public
         * surface. Only the node can reach them.
         */
        @Override
        public Size measure(final MeasureContext context, final float widthConstraint, final float heightConstraint) {
            return BuiltInComponent.this.measure(context, widthConstraint, heightConstraint);
        }

        @Override
        public Size measureMinimum(final MeasureContext context) {
            return BuiltInComponent.this.measureMinimum(context);
        }

        @Override
        public float baseline() {
            return BuiltInComponent.this.baseline();
        }

        @Override
        public void arrange(final ArrangeContext context, final Rect bounds) {
            BuiltInComponent.this.arrangeHook(context, bounds);
        }

        @Override
        public void paint(final Painter painter, final Rect bounds) {
            BuiltInComponent.this.paint(painter, bounds);
        }

        @Override
        public Set<String> requiredStyleKeys() {
            return BuiltInComponent.this.requiredStyleKeys();
        }

        @Override
        public void applyTheme(final Theme theme) {
            BuiltInComponent.this.onApplyTheme(theme);
        }

        @Override
        public boolean acceptsTextInput() {
            return BuiltInComponent.this.acceptsTextInput();
        }

        @Override
        public TextInputKind textInputKind() {
            return BuiltInComponent.this.textInputKind();
        }

        @Override
        public void handle(final EventType<?> type, final Event event) {
            // All input arrives through this single entry point and is fanned out by handleEvent.
            BuiltInComponent.this.handleEvent(type, event);
        }

        @Override
        public Object snapshotState() {
            return BuiltInComponent.this.snapshotState();
        }

        @Override
        public void childRemoved(final Component<?> child) {
            BuiltInComponent.this.childRemovedHook(child);
        }

        @Override
        public Rect childClip() {
            return BuiltInComponent.this.childClipHook();
        }

        @Override
        public void paintOverChildren(final Painter painter, final Rect bounds) {
            BuiltInComponent.this.paintOverChildrenHook(painter, bounds);
        }

        @Override
        public void descendantFocused(final Component<?> descendant) {
            BuiltInComponent.this.descendantFocusedHook(descendant);
        }

        @Override
        public void attached() {
            BuiltInComponent.this.onAttached();
        }

        @Override
        public void detached() {
            BuiltInComponent.this.onDetached();
        }

        @Override
        public void enabledChanged() {
            BuiltInComponent.this.onEnabledChanged();
        }

        @Override
        public void disabled() {
            BuiltInComponent.this.onDisabled();
        }

        @Override
        public void released() {
            BuiltInComponent.this.onReleased();
        }

        @Override
        public void pressedWithin(final Component<?> target) {
            BuiltInComponent.this.onPressWithin(target);
        }

        @Override
        public boolean edgeScroll(final float contentX, final float contentY) {
            return BuiltInComponent.this.onEdgeScroll(contentX, contentY);
        }

    }

    // ---- Tree accessors ----------------------------------------------------

    public final Optional<String> id() {
        return this.node.id();
    }

    public final T setId(final String id) {
        this.node.setId(id);
        return self();
    }

    @Override
    public final Optional<Component<?>> parent() {
        // A node without a parent yields an empty Optional rather than null.
        return Optional.ofNullable(this.node.parent());
    }

    /** This component's parent as a {@code P}, if it is one. */
    public final <P> Optional<P> parent(final Class<P> type) {
        return this.node.parent(type);
    }

    /** The nearest ancestor of the given type, if any. */
    public final <A> Optional<A> ancestor(final Class<A> type) {
        return this.node.ancestor(type);
    }

    @Override
    public final boolean isAttached() {
        return this.node.isAttached();
    }

    /**
     * Ties the subscription started by {@code start} to this component's {@linkplain Component#isAttached() attachment} &#8212; see
     * {@link Component#whileAttached(java.util.function.Supplier)}. Returns {@code T} so the fluent chain keeps the concrete type.
     */
    @Override
    public final T whileAttached(final java.util.function.Supplier<? extends org.renvebex.strata.api.event.Subscription> start) {
        // The default method is typed as returning T; it hands back what onEvent returns, this component.
        return Component.super.whileAttached(start);
    }

    public final boolean isFocusWithin() {
        return this.node.isFocusWithin();
    }

    @Override
    public final boolean isVisible() {
        return this.node.isVisible();
    }

    @Override
    public final T setVisible(final boolean visible) {
        this.node.setVisible(visible);
        return self();
    }

    public final boolean isHitTestVisible() {
        return this.node.isHitTestVisible();
    }

    public final T setHitTestVisible(final boolean hitTestVisible) {
        this.node.setHitTestVisible(hitTestVisible);
        return self();
    }

    public final boolean isEnabled() {
        return this.node.isEnabled();
    }

    @Override
    public final T setEnabled(final boolean enabled) {
        this.node.setEnabled(enabled);
        return self();
    }

    @Override
    public final Insets margin() {
        return this.node.margin();
    }

    public final T setMargin(final Insets margin) {
        this.node.setMargin(margin);
        return self();
    }

    public final float minWidth() {
        return this.node.minWidth();
    }

    @Override
    public final float maxWidth() {
        return this.node.maxWidth();
    }

    public final float minHeight() {
        return this.node.minHeight();
    }

    @Override
    public final float maxHeight() {
        return this.node.maxHeight();
    }

    public final T setMinSize(final float minWidth, final float minHeight) {
        this.node.setMinSize(minWidth, minHeight);
        return self();
    }

    public final T setMaxSize(final float maxWidth, final float maxHeight) {
        this.node.setMaxSize(maxWidth, maxHeight);
        return self();
    }

    public final T setWidth(final float width) {
        this.node.setWidth(width);
        return self();
    }

    public final T setHeight(final float height) {
        this.node.setHeight(height);
        return self();
    }

    public final HorizontalAlignment horizontalAlignment() {
        return this.node.horizontalAlignment();
    }

    @Override
    public final VerticalAlignment verticalAlignment() {
        return this.node.verticalAlignment();
    }

    public final T setAlignment(final HorizontalAlignment horizontal, final VerticalAlignment vertical) {
        this.node.setAlignment(horizontal, vertical);
        return self();
    }

    public final FlowDirection flowDirection() {
        return this.node.flowDirection();
    }

    public final T setFlowDirection(final FlowDirection direction) {
        this.node.setFlowDirection(direction);
        return self();
    }

    /** Whether this component lays out right-to-left &#8212; a convenience for {@link #flowDirection()} equalling {@link FlowDirection#RIGHT_TO_LEFT}. */
    protected final boolean isRightToLeft() {
        // Only RIGHT_TO_LEFT counts, so every other direction is treated as left-to-right.
        return this.node.flowDirection() == FlowDirection.RIGHT_TO_LEFT;
    }

    /** Mirrors a left-to-right slot {@code rect} horizontally within {@link #bounds()} when this component is right-to-left &#8212; a pass-through otherwise. */
    protected final Rect flow(final Rect rect) {
        // Mirrors against the node's current bounds. A slot computed before the bounds are
        // arranged would mirror against stale values.
        return isRightToLeft() ? Flow.mirror(rect, this.node.bounds()) : rect;
    }

    @Override
    public final Rect bounds() {
        return this.node.bounds();
    }

    public final float desiredWidth() {
        return this.node.desiredWidth();
    }

    public final float desiredHeight() {
        return this.node.desiredHeight();
    }

    public final float opacity() {
        return this.node.opacity();
    }

    @Override
    public final T setOpacity(final float opacity) {
        this.node.setOpacity(opacity);
        return self();
    }

    public final int zIndex() {
        return this.node.zIndex();
    }

    public final T setZIndex(final int zIndex) {
        this.node.setZIndex(zIndex);
        return self();
    }

    @Override
    public final <E extends Event> T onEvent(final EventType<E> type, final int priority, final EventHandler<? super E> handler) {
        // The subscription is discarded for the fluent return, so a handler added here cannot be
        // removed on its own. Use subscribe when it must be cancelled.
        this.node.subscribe(type, priority, handler);
        return self();
    }

    @Override
    public final <E extends Event> org.renvebex.strata.api.event.Subscription subscribe(final EventType<E> type, final int priority, final EventHandler<? super E> handler) {
        return this.node.subscribe(type, priority, handler);
    }

    public final <V> T bind(final org.renvebex.strata.api.state.PropertyKey<? super T, V> key, final org.renvebex.strata.api.state.Source<V> source) {
        this.node.bind(key, source);
        return self();
    }

    public final T unbind(final org.renvebex.strata.api.state.PropertyKey<? super T, ?> key) {
        this.node.unbind(key);
        return self();
    }

    /**
     * Makes the node of {@code delegate} take over this component's focus, focusability and tab state.
     */
    protected final void setFocusDelegate(final Component<?> delegate) {
        // The delegate is resolved to its node through this component's factory. From then on the
        // focus accessors below act on that node.
        this.node.setFocusDelegate(nodeOf(delegate));
    }

    /** The node whose focus/focusability/tab state governs this component &#8212; the focus delegate set by
     * {@link #setFocusDelegate(Component)}, or this component's own node when there is none. */
    private Node focusNode() {
        final Node delegate = this.node.focusDelegate();
        // With no delegate, the component's own node governs focus.
        return delegate != null ? delegate : this.node;
    }

    public final boolean isFocusable() {
        return focusNode().isFocusable();
    }

    public final T setFocusable(final boolean focusable) {
        // Writes go to the delegate when one is set, so the component's own node keeps whatever
        // focus flags the constructor gave it.
        focusNode().setFocusable(focusable);
        return self();
    }

    public final boolean isTabbable() {
        return focusNode().isTabbable();
    }

    public final T setTabbable(final boolean tabbable) {
        focusNode().setTabbable(tabbable);
        return self();
    }

    public final int tabIndex() {
        return focusNode().tabIndex();
    }

    public final T setTabIndex(final int tabIndex) {
        focusNode().setTabIndex(tabIndex);
        return self();
    }

    public final boolean isFocusVisible() {
        // Reads the component's own node, not the focus delegate, unlike isFocused and
        // requestFocus.
        return this.node.isFocusVisible();
    }

    public final boolean isFocused() {
        return focusNode().isFocused();
    }

    public final boolean requestFocus() {
        return focusNode().requestFocus();
    }

    public final Optional<org.renvebex.strata.api.component.CursorKind> cursor() {
        return Optional.ofNullable(this.node.cursor());
    }

    public final T setCursor(final org.renvebex.strata.api.component.CursorKind cursor) {
        this.node.setCursor(cursor);
        return self();
    }

    public final Optional<org.renvebex.strata.api.component.Tooltip> tooltip() {
        return Optional.ofNullable(this.node.tooltip());
    }

    public final T setTooltip(final org.renvebex.strata.api.component.Tooltip tooltip) {
        // Null is rejected here, so the only way to remove a tooltip is clearTooltip, which passes
        // null on purpose.
        this.node.setTooltip(Objects.requireNonNull(tooltip, "tooltip"));
        return self();
    }

    public final T clearTooltip() {
        this.node.setTooltip(null);
        return self();
    }

    public final Optional<org.renvebex.strata.api.control.attribute.popup.Popup<?>> contextMenu() {
        return Optional.ofNullable(this.node.contextMenu());
    }

    public final T setContextMenu(final org.renvebex.strata.api.control.attribute.popup.Popup<?> popup) {
        // Unlike setTooltip, the popup is passed through with no null check.
        this.node.setContextMenu(popup);
        return self();
    }

    protected final Optional<Theme> theme() {
        return Optional.ofNullable(this.node.theme());
    }

    protected final void setStyleState(final String state, final boolean on) {
        this.node.setStyleState(state, on);
    }

    protected final boolean hasStyleState(final String state) {
        return this.node.hasStyleState(state);
    }

    protected final Paint stylePaint(final String key, final Paint fallback) {
        return this.node.stylePaint(key, fallback);
    }

    protected final TextStyle styleText(final String key, final TextStyle fallback) {
        return this.node.styleText(key, fallback);
    }

    protected final boolean isHovered() {
        return this.node.isHovered();
    }

    protected final boolean isHoverWithin() {
        return this.node.isHoverWithin();
    }

    protected final boolean isPressed() {
        return this.node.isPressed();
    }

    protected float offsetX() {
        return this.node.offsetX();
    }

    protected float offsetY() {
        return this.node.offsetY();
    }

    @SuppressWarnings("unchecked")
    protected T setOffset(final float offsetX, final float offsetY) {
        // Not final, unlike most accessors, so subclasses may override offset, background and
        // border. BuiltInContainer widens background and border to public.
        this.node.setOffset(offsetX, offsetY);
        return (T) this;
    }

    protected Paint background() {
        return this.node.background();
    }

    @SuppressWarnings("unchecked")
    protected T setBackground(final Paint background) {
        this.node.setBackground(background);
        return (T) this;
    }

    protected Border border() {
        return this.node.border();
    }

    @SuppressWarnings("unchecked")
    protected T setBorder(final Border border) {
        this.node.setBorder(border);
        return (T) this;
    }

    protected final void invalidateLayout() {
        this.node.invalidateLayout();
    }

    protected final void repaint() {
        this.node.repaint();
    }

    /// Repaints on the next frame even with no state change. A thin forward to {@link Node#repaintNextFrame()}.
    protected final void repaintNextFrame() {
        this.node.repaintNextFrame();
    }

    /// Repaints about {@code millis} ms from now. A thin forward to {@link Node#repaintAfter(long)}.
    protected final void repaintAfter(final long millis) {
        this.node.repaintAfter(millis);
    }

    protected final boolean request(final EventType<? extends RequestEvent<?>> type) {
        return this.node.request(type);
    }

    protected final <V> void request(final EventType<? extends ValueRequestEvent<?, V>> type, final V value, final Consumer<? super V> apply) {
        this.node.request(type, value, apply);
    }

    protected final void report(final EventType<? extends ControlEvent<?>> type) {
        this.node.report(type);
    }

    protected final <V> void report(final EventType<? extends ValueEvent<?, V>> type, final V value, final V before) {
        this.node.report(type, value, before);
    }

    protected final boolean isHandled(final EventType<?> type) {
        return this.node.isHandled(type);
    }

    @Override
    public String toString() {
        // Only the simple class name. An anonymous subclass therefore prints an empty string.
        return getClass().getSimpleName();
    }

}
