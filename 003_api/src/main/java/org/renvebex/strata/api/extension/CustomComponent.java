/*
 * Base class for custom components: every public Component operation is forwarded to a
 * ComponentPeer, and the peer's callbacks come back into overridable protected methods. The
 * constructor builds a private Hooks bridge and asks the factory for a plain or container peer,
 * depending on a flag. The peer then drives measuring, arranging, painting, theming, attach and
 * detach, and event delivery through Hooks. handleEvent fans each event out to one typed callback
 * by comparing its type with known constants. Setters return self() so chained calls keep the
 * subclass type. Container behavior sits behind package-private hook methods, which
 * CustomComposite overrides.
 */
package org.renvebex.strata.api.extension;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.attribute.popup.Popup;
import org.renvebex.strata.api.event.Event;
import org.renvebex.strata.api.event.EventHandler;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.event.control.ControlEvent;
import org.renvebex.strata.api.event.control.RequestEvent;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.event.input.CharEvent;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.FocusEvent;
import org.renvebex.strata.api.event.input.InputEvents;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.event.input.ScrollEvent;
import org.renvebex.strata.api.event.input.TransferEvent;
import org.renvebex.strata.api.extension.peer.ComponentHooks;
import org.renvebex.strata.api.extension.peer.ComponentPeer;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.TextInputKind;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.FlowDirection;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.VerticalAlignment;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.state.Source;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Border;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;

/**
 * The foundation for custom Strata components. Subclass this for a leaf
 * component ({@code CustomComposite} is the container refinement) and put its
 * behavior — measure, paint, state, input, focus and extension hooks — in the
 * protected callbacks.
 *
 * <p>The subclass <em>is</em> the public component type ({@code T} is returned
 * by {@code self()}), so its setters return {@code T} — the curiously recurring
 * template pattern, which keeps call sites typed instead of erasing to
 * {@link Component}.
 *
 * <p>A component that is also focusable (it implements {@code Focusable}) is
 * made focusable and tabbable automatically; adjust that later through the
 * {@code setFocusable}/{@code setTabbable} calls.
 */
public abstract class CustomComponent<T extends Component<T>> implements Component<T> {

    /**
     * Assigned once in the constructor and never replaced. Every getter and setter below reads or
     * writes through it, so the component's state lives in the peer rather than in fields of this
     * object.
     */
    private final ComponentPeer peer;

    /** Creates a leaf component. */
    protected CustomComponent(ComponentFactory factory) {
        // Passing false means factory.createPeer is used, so the peer has no child-management
        // support.
        this(factory, false);
    }

    /**
     * Package-private, so only classes in this package (CustomComposite) can request a container
     * peer. A null factory fails fast with a NullPointerException naming "factory".
     */
    CustomComponent(ComponentFactory factory, boolean container) {
        Objects.requireNonNull(factory, "factory");
        // Hooks is an inner class, so it captures this instance and can call its protected
        // callbacks. It is created first so it can be handed to the factory together with the
        // component.
        final var hooks = new Hooks();
        // The container flag picks the factory method: true gives createContainerPeer (which
        // CustomComposite later casts to ContainerPeer), false gives createPeer.
        this.peer = container ? factory.createContainerPeer(this, hooks) : factory.createPeer(this, hooks);
        // The instanceof test sees the runtime subclass, so any subclass declaring Focusable
        // starts focusable and tabbable. Both flags can still be changed afterwards through
        // setFocusable and setTabbable.
        if (this instanceof Focusable) {
            this.peer.setFocusable(true);
            this.peer.setTabbable(true);
        }
    }

    /** The peer backing this component's public surface. */
    public final ComponentPeer peer() {
        return this.peer;
    }

    /**
     * The cast is unchecked because generics are erased. It is correct only when the subclass
     * names itself as T, as in class Knob extends CustomComponent<Knob>. If T names another type,
     * the mismatch surfaces as a ClassCastException where a caller stores the result.
     */
    @SuppressWarnings("unchecked")
    protected final T self() {
        return (T) this;
    }

    /** This component's environment. */
    protected final Environment environment() {
        // Delegates to the peer on every call; nothing is cached here.
        return this.peer.environment();
    }

    // ── Peer contract callbacks (the extension primitives) ───────────────────

    /** Required: the preferred content size within the given available space. */
    protected abstract Size measure(MeasureContext context, float availableWidth, float availableHeight);

    /** The smallest size that remains usable; {@link Size#ZERO} by default. */
    protected Size measureMinimum(MeasureContext context) {
        // Returned through Hooks.measureMinimum whenever a subclass does not override this method.
        return Size.ZERO;
    }

    /** The baseline, or {@code NaN} by default. */
    protected float baseline() {
        // NaN stands for "no baseline". Callers have to test it with Float.isNaN, because NaN
        // compares unequal even to itself.
        return Float.NaN;
    }

    /** Paints this component; no-op by default. */
    protected void paint(Painter painter, Rect bounds) {
    }

    /** Style keys this component requires; none by default. */
    protected Set<String> requiredStyleKeys() {
        // An immutable empty set. Overrides return the style keys they read through stylePaint or
        // styleText.
        return Set.of();
    }

    /** Called when a theme is applied to this component. */
    protected void onApplyTheme(Theme theme) {
    }

    /** Called when this component is attached. */
    protected void onAttached() {
    }

    /** Called when this component is detached. */
    protected void onDetached() {
    }

    /** Whether this component accepts text input. */
    protected boolean acceptsTextInput() {
        // Reached only through Hooks.acceptsTextInput.
        return false;
    }

    /** The kind of text input accepted when {@link #acceptsTextInput()} is true. */
    protected TextInputKind textInputKind() {
        return TextInputKind.TEXT;
    }

    // ── Input events ──────────────────────────────────────────────────────────

    protected void onPointerEnter(PointerEvent event) {
    }

    protected void onPointerExit(PointerEvent event) {
    }

    protected void onPointerMove(PointerEvent event) {
    }

    /**
     * Press and release arrive as separate POINTER_PRESS and POINTER_RELEASE events. A click is
     * its own CLICK event, so onClick does not replace these two callbacks.
     */
    protected void onPointerPress(PointerButtonEvent event) {
    }

    protected void onPointerRelease(PointerButtonEvent event) {
    }

    protected void onClick(PointerButtonEvent event) {
    }

    /**
     * The three drag callbacks receive DragEvent. The enter, over, exit, drop and transfer-done
     * callbacks below receive TransferEvent.
     */
    protected void onDragStart(DragEvent event) {
    }

    protected void onDrag(DragEvent event) {
    }

    protected void onDragEnd(DragEvent event) {
    }

    protected void onDragEnter(TransferEvent event) {
    }

    protected void onDragOver(TransferEvent event) {
    }

    protected void onDragExit(TransferEvent event) {
    }

    protected void onDrop(TransferEvent event) {
    }

    protected void onTransferDone(TransferEvent event) {
    }

    protected void onScroll(ScrollEvent event) {
    }

    protected void onKey(KeyEvent event) {
    }

    protected void onChar(CharEvent event) {
    }

    /**
     * Fed by Focusable.FOCUS_GAINED and FOCUS_LOST, not by InputEvents constants.
     */
    protected void onFocusGained(FocusEvent event) {
    }

    protected void onFocusLost(FocusEvent event) {
    }

    /** An event of a type without a dedicated hook. */
    protected void onOtherEvent(EventType<?> type, Event event) {
    }

    // ── State capture ─────────────────────────────────────────────────────────

    /** A value capturing this component's state; {@code null} opts out (the default). */
    protected Object snapshotState() {
        // Handed to the peer unchanged through Hooks.snapshotState.
        return null;
    }

    // ── Extension points for containers (see CustomComposite) ─────────────────
    //
    // Defaults for a leaf: it has no children, so removal is a no-op, the clip
    // is the bounds, and overlay/focus callbacks do nothing. CustomComposite
    // overrides each of these to reach the container machinery.

    /** The arrangement step a container implements; no-op for a leaf. */
    void arrangeHook(ArrangeContext context, Rect bounds) {
    }

    /** A child left this container's tree. No-op — leaves have no children. */
    void childRemovedHook(Component<?> child) {
    }

    /** The rect descendants are clipped to; {@link #bounds()} by default. */
    Rect childClipHook() {
        // Reads the current bounds from the peer at call time, so a leaf's clip always follows its
        // latest arranged rect.
        return bounds();
    }

    /** Paints above this component's descendants; no-op by default. */
    void paintOverChildrenHook(Painter painter, Rect bounds) {
    }

    /** A descendant gained focus. No-op — leaves have no children. */
    void descendantFocusedHook(Component<?> descendant) {
    }

    // ── Hook implementation bridging the peer contract to the callbacks ───────

    private final class Hooks implements ComponentHooks {
        /**
         * Each method forwards one peer callback to the outer instance. Some targets have
         * different names: arrange goes to arrangeHook, applyTheme to onApplyTheme, handle to
         * handleEvent, attached and detached to onAttached and onDetached.
         */
        @Override
        public Size measure(MeasureContext context, float width, float height) {
            return CustomComponent.this.measure(context, width, height);
        }

        @Override
        public Size measureMinimum(MeasureContext context) {
            return CustomComponent.this.measureMinimum(context);
        }

        @Override
        public float baseline() {
            return CustomComponent.this.baseline();
        }

        /**
         * For a leaf, arrangeHook does nothing. CustomComposite overrides it to call its abstract
         * arrange, so only containers place children.
         */
        @Override
        public void arrange(ArrangeContext context, Rect bounds) {
            CustomComponent.this.arrangeHook(context, bounds);
        }

        @Override
        public void paint(Painter painter, Rect bounds) {
            CustomComponent.this.paint(painter, bounds);
        }

        @Override
        public Set<String> requiredStyleKeys() {
            return CustomComponent.this.requiredStyleKeys();
        }

        @Override
        public void applyTheme(Theme theme) {
            CustomComponent.this.onApplyTheme(theme);
        }

        @Override
        public boolean acceptsTextInput() {
            return CustomComponent.this.acceptsTextInput();
        }

        @Override
        public TextInputKind textInputKind() {
            return CustomComponent.this.textInputKind();
        }

        /**
         * Every event the peer delivers goes through the private dispatcher, which subclasses
         * cannot override. They customize behavior per event kind through the on* callbacks
         * instead.
         */
        @Override
        public void handle(EventType<?> type, Event event) {
            CustomComponent.this.handleEvent(type, event);
        }

        @Override
        public Object snapshotState() {
            return CustomComponent.this.snapshotState();
        }

        /**
         * The four container callbacks go to package-private hooks. These are no-ops (or the
         * bounds, for childClip) unless CustomComposite overrides them.
         */
        @Override
        public void childRemoved(Component<?> child) {
            CustomComponent.this.childRemovedHook(child);
        }

        @Override
        public Rect childClip() {
            return CustomComponent.this.childClipHook();
        }

        @Override
        public void paintOverChildren(Painter painter, Rect bounds) {
            CustomComponent.this.paintOverChildrenHook(painter, bounds);
        }

        @Override
        public void descendantFocused(Component<?> descendant) {
            CustomComponent.this.descendantFocusedHook(descendant);
        }

        @Override
        public void attached() {
            CustomComponent.this.onAttached();
        }

        @Override
        public void detached() {
            CustomComponent.this.onDetached();
        }
    }

    /**
     * Types are compared by reference (==), so only the exact constant instances match. The first
     * match wins, so each event reaches exactly one callback. The cast assumes the event object
     * belongs to the class paired with its type. For example, an event typed InputEvents.SCROLL is
     * cast to ScrollEvent and goes only to onScroll.
     */
    private void handleEvent(EventType<?> type, Event event) {
        if (type == InputEvents.POINTER_ENTER) {
            onPointerEnter((PointerEvent) event);
        } else if (type == InputEvents.POINTER_EXIT) {
            onPointerExit((PointerEvent) event);
        } else if (type == InputEvents.POINTER_MOVE) {
            onPointerMove((PointerEvent) event);
        } else if (type == InputEvents.POINTER_PRESS) {
            onPointerPress((PointerButtonEvent) event);
        } else if (type == InputEvents.POINTER_RELEASE) {
            onPointerRelease((PointerButtonEvent) event);
        } else if (type == InputEvents.CLICK) {
            onClick((PointerButtonEvent) event);
        } else if (type == InputEvents.DRAG_START) {
            onDragStart((DragEvent) event);
        } else if (type == InputEvents.DRAG) {
            onDrag((DragEvent) event);
        } else if (type == InputEvents.DRAG_END) {
            onDragEnd((DragEvent) event);
        } else if (type == InputEvents.DRAG_ENTER) {
            onDragEnter((TransferEvent) event);
        } else if (type == InputEvents.DRAG_OVER) {
            onDragOver((TransferEvent) event);
        } else if (type == InputEvents.DRAG_EXIT) {
            onDragExit((TransferEvent) event);
        } else if (type == InputEvents.DROP) {
            onDrop((TransferEvent) event);
        } else if (type == InputEvents.TRANSFER_DONE) {
            onTransferDone((TransferEvent) event);
        } else if (type == InputEvents.SCROLL) {
            onScroll((ScrollEvent) event);
        } else if (type == InputEvents.KEY) {
            onKey((KeyEvent) event);
        } else if (type == InputEvents.CHAR) {
            // Character input is routed separately from KEY, so a keystroke that produces text can
            // arrive through both onKey and onChar as two events.
            onChar((CharEvent) event);
        } else if (type == Focusable.FOCUS_GAINED) {
            onFocusGained((FocusEvent) event);
        } else if (type == Focusable.FOCUS_LOST) {
            onFocusLost((FocusEvent) event);
        } else {
            // Any type not listed above, including custom event types, ends up here together with
            // its type, because no cast is possible.
            onOtherEvent(type, event);
        }
    }

    // ── Component<T> delegation to the peer ───────────────────────────────────

    @Override
    public final Optional<String> id() {
        return this.peer.id();
    }

    @Override
    public final T setId(String id) {
        this.peer.setId(id);
        return self();
    }

    @Override
    public final Optional<Component<?>> parent() {
        // The peer may return null for the parent. ofNullable turns that into an empty Optional.
        return Optional.ofNullable(this.peer.parent());
    }

    @Override
    public final <P> Optional<P> parent(Class<P> type) {
        return this.peer.parent(type);
    }

    @Override
    public final <A> Optional<A> ancestor(Class<A> type) {
        return this.peer.ancestor(type);
    }

    @Override
    public final boolean isAttached() {
        return this.peer.isAttached();
    }

    @Override
    public final T whileAttached(Supplier<? extends Subscription> start) {
        // Uses the Component interface's default implementation. Marking it final keeps subclasses
        // from replacing it.
        return Component.super.whileAttached(start);
    }

    @Override
    public final boolean isFocusWithin() {
        return this.peer.isFocusWithin();
    }

    @Override
    public final boolean isVisible() {
        return this.peer.isVisible();
    }

    @Override
    public final T setVisible(boolean visible) {
        this.peer.setVisible(visible);
        return self();
    }

    @Override
    public final boolean isHitTestVisible() {
        return this.peer.isHitTestVisible();
    }

    @Override
    public final T setHitTestVisible(boolean hitTestVisible) {
        this.peer.setHitTestVisible(hitTestVisible);
        return self();
    }

    @Override
    public final boolean isEnabled() {
        return this.peer.isEnabled();
    }

    @Override
    public final T setEnabled(boolean enabled) {
        this.peer.setEnabled(enabled);
        return self();
    }

    @Override
    public final boolean isEffectivelyEnabled() {
        // Uses the Component default rather than a peer call. The same applies to
        // isEffectivelyVisible below.
        return Component.super.isEffectivelyEnabled();
    }

    @Override
    public final boolean isEffectivelyVisible() {
        return Component.super.isEffectivelyVisible();
    }

    @Override
    public final Insets margin() {
        return this.peer.margin();
    }

    @Override
    public final T setMargin(Insets margin) {
        this.peer.setMargin(margin);
        return self();
    }

    /**
     * The three convenience overloads keep the Component default implementations and are final, so
     * subclasses cannot alter how they are handled.
     */
    @Override
    public final T setMargin(float all) {
        return Component.super.setMargin(all);
    }

    @Override
    public final T setMargin(float horizontal, float vertical) {
        return Component.super.setMargin(horizontal, vertical);
    }

    @Override
    public final T setMargin(float left, float top, float right, float bottom) {
        return Component.super.setMargin(left, top, right, bottom);
    }

    // ── Size constraints ──────────────────────────────────────────────────────

    @Override
    public final float minWidth() {
        return this.peer.minWidth();
    }

    @Override
    public final float maxWidth() {
        return this.peer.maxWidth();
    }

    @Override
    public final float minHeight() {
        return this.peer.minHeight();
    }

    @Override
    public final float maxHeight() {
        return this.peer.maxHeight();
    }

    @Override
    public final T setMinSize(float minWidth, float minHeight) {
        this.peer.setMinSize(minWidth, minHeight);
        return self();
    }

    @Override
    public final T setMaxSize(float maxWidth, float maxHeight) {
        this.peer.setMaxSize(maxWidth, maxHeight);
        return self();
    }

    @Override
    public final T setWidth(float width) {
        this.peer.setWidth(width);
        return self();
    }

    @Override
    public final T setHeight(float height) {
        this.peer.setHeight(height);
        return self();
    }

    @Override
    public final T setSize(float width, float height) {
        // Uses the Component default and is final, like the margin overloads.
        return Component.super.setSize(width, height);
    }

    // ── Alignment ─────────────────────────────────────────────────────────────

    @Override
    public final HorizontalAlignment horizontalAlignment() {
        return this.peer.horizontalAlignment();
    }

    @Override
    public final VerticalAlignment verticalAlignment() {
        return this.peer.verticalAlignment();
    }

    @Override
    public final T setAlignment(HorizontalAlignment horizontal, VerticalAlignment vertical) {
        this.peer.setAlignment(horizontal, vertical);
        return self();
    }

    @Override
    public final T setAnchor(Anchor anchor) {
        // Uses the Component default, in the same way as setSize.
        return Component.super.setAnchor(anchor);
    }

    // ── Flow direction ────────────────────────────────────────────────────────

    @Override
    public final FlowDirection flowDirection() {
        return this.peer.flowDirection();
    }

    @Override
    public final T setFlowDirection(FlowDirection direction) {
        this.peer.setFlowDirection(direction);
        return self();
    }

    // ── Geometry and compositing ──────────────────────────────────────────────

    /** This component's bounds. */
    @Override
    public final Rect bounds() {
        return this.peer.bounds();
    }

    /** The desired width from the last measure pass. */
    @Override
    public final float desiredWidth() {
        // Reports what the peer recorded during its last measure pass, not a fresh call to
        // measure.
        return this.peer.desiredWidth();
    }

    /** The desired height from the last measure pass. */
    @Override
    public final float desiredHeight() {
        return this.peer.desiredHeight();
    }

    /** This component's opacity. */
    @Override
    public final float opacity() {
        return this.peer.opacity();
    }

    @Override
    public final T setOpacity(float opacity) {
        this.peer.setOpacity(opacity);
        return self();
    }

    /** Stacking order among siblings. */
    @Override
    public final int zIndex() {
        // A plain int passed straight to the peer. Its meaning among siblings is decided by the
        // peer.
        return this.peer.zIndex();
    }

    @Override
    public final T setZIndex(int zIndex) {
        this.peer.setZIndex(zIndex);
        return self();
    }

    // ── Focus ─────────────────────────────────────────────────────────────────

    public final boolean isFocusable() {
        // The focus flags live in the peer. For Focusable subclasses the constructor has already
        // set focusable and tabbable to true, and these methods read or override that starting
        // state.
        return this.peer.isFocusable();
    }

    public final T setFocusable(boolean focusable) {
        this.peer.setFocusable(focusable);
        return self();
    }

    public final boolean isTabbable() {
        return this.peer.isTabbable();
    }

    public final T setTabbable(boolean tabbable) {
        this.peer.setTabbable(tabbable);
        return self();
    }

    public final int tabIndex() {
        return this.peer.tabIndex();
    }

    public final T setTabIndex(int tabIndex) {
        this.peer.setTabIndex(tabIndex);
        return self();
    }

    /** Whether the rendered keyboard highlight accompanies this component's focus. */
    public final boolean isFocusVisible() {
        return this.peer.isFocusVisible();
    }

    /** Whether this component currently holds keyboard focus. */
    public final boolean isFocused() {
        return this.peer.isFocused();
    }

    /** Requests keyboard focus; returns whether it was granted. */
    public final boolean requestFocus() {
        // Returns the peer's answer directly; whether focus is granted is decided by the peer.
        return this.peer.requestFocus();
    }

    public final Optional<CursorKind> cursor() {
        // A null cursor from the peer becomes an empty Optional.
        return Optional.ofNullable(this.peer.cursor());
    }

    public final T setCursor(CursorKind cursor) {
        this.peer.setCursor(cursor);
        return self();
    }

    public final Optional<Tooltip> tooltip() {
        return Optional.ofNullable(this.peer.tooltip());
    }

    public final T setTooltip(Tooltip tooltip) {
        // A null tooltip is rejected here with a NullPointerException naming "tooltip", so removal
        // has to go through clearTooltip.
        this.peer.setTooltip(Objects.requireNonNull(tooltip, "tooltip"));
        return self();
    }

    /** Removes the tooltip. */
    public final T clearTooltip() {
        // The only place this class hands null to the peer's setTooltip. Afterwards tooltip()
        // returns an empty Optional, since the peer's null is wrapped with ofNullable.
        this.peer.setTooltip(null);
        return self();
    }

    public final Optional<Popup<?>> contextMenu() {
        return Optional.ofNullable(this.peer.contextMenu());
    }

    public final T setContextMenu(Popup<?> popup) {
        // The popup is passed to the peer without a null check, unlike setTooltip.
        this.peer.setContextMenu(popup);
        return self();
    }

    // ── Visuals: theme and style state ────────────────────────────────────────

    /** The theme applied to this component, if any. */
    protected final Optional<Theme> theme() {
        // Empty while the peer has no theme. onApplyTheme is the callback for when one is applied.
        return Optional.ofNullable(this.peer.theme());
    }

    /**
     * Style states are toggled by name. hasStyleState reads back the same named flags from the
     * peer.
     */
    protected final void setStyleState(String state, boolean active) {
        this.peer.setStyleState(state, active);
    }

    protected final boolean hasStyleState(String state) {
        return this.peer.hasStyleState(state);
    }

    /**
     * Both the role lookup and the use of the fallback are left to the peer.
     */
    protected final Paint stylePaint(String role, Paint fallback) {
        return this.peer.stylePaint(role, fallback);
    }

    protected final TextStyle styleText(String role, TextStyle fallback) {
        return this.peer.styleText(role, fallback);
    }

    protected final boolean isHovered() {
        return this.peer.isHovered();
    }

    protected final boolean isHoverWithin() {
        return this.peer.isHoverWithin();
    }

    protected final boolean isPressed() {
        return this.peer.isPressed();
    }

    /**
     * Unlike most members here, the offset, background and border accessors are protected but not
     * final. A subclass can override them or make them public.
     */
    protected float offsetX() {
        return this.peer.offsetX();
    }

    protected float offsetY() {
        return this.peer.offsetY();
    }

    protected T setOffset(float offsetX, float offsetY) {
        this.peer.setOffset(offsetX, offsetY);
        return self();
    }

    protected Paint background() {
        return this.peer.background();
    }

    protected T setBackground(Paint background) {
        this.peer.setBackground(background);
        return self();
    }

    protected Border border() {
        return this.peer.border();
    }

    protected T setBorder(Border border) {
        this.peer.setBorder(border);
        return self();
    }

    // ── Invalidation ──────────────────────────────────────────────────────────

    protected final void invalidateLayout() {
        // Schedules layout work, while the repaint methods only schedule drawing. Both requests
        // are forwarded to the peer without waiting for the work.
        this.peer.invalidateLayout();
    }

    protected final void repaint() {
        this.peer.repaint();
    }

    protected final void repaintNextFrame() {
        this.peer.repaintNextFrame();
    }

    /**
     * Forwards the delay in milliseconds unchanged; this class does no timing.
     */
    protected final void repaintAfter(long millis) {
        this.peer.repaintAfter(millis);
    }

    // ── Events ────────────────────────────────────────────────────────────────

    @Override
    public final <E extends Event> T onEvent(EventType<E> type, EventHandler<? super E> handler) {
        // Registers the handler with priority 0.
        return onEvent(type, 0, handler);
    }

    @Override
    public final <E extends Event> T onEvent(EventType<E> type, int priority, EventHandler<? super E> handler) {
        // The Subscription returned by peer.subscribe is dropped here so that the call can return
        // T for chaining. To keep a handle, use subscribe instead.
        this.peer.subscribe(type, priority, handler);
        return self();
    }

    @Override
    public final <E extends Event> Subscription subscribe(EventType<E> type, int priority,
                                                          EventHandler<? super E> handler) {
        return this.peer.subscribe(type, priority, handler);
    }

    /**
     * Because the key is typed PropertyKey<? super T, V>, keys declared for a supertype of T can
     * also be bound.
     */
    @Override
    public final <V> T bind(PropertyKey<? super T, V> key, Source<V> source) {
        this.peer.bind(key, source);
        return self();
    }

    @Override
    public final T unbind(PropertyKey<? super T, ?> key) {
        this.peer.unbind(key);
        return self();
    }

    // ── Control traffic ───────────────────────────────────────────────────────

    /** Emits a request of the given type; returns the peer's result. */
    protected final boolean request(EventType<? extends RequestEvent<?>> type) {
        // Returns whatever boolean the peer reports for the emitted request.
        return this.peer.request(type);
    }

    /** Emits a request carrying {@code value}, with {@code apply} handed to the peer. */
    protected final <V> void request(EventType<? extends ValueRequestEvent<?, V>> type, V value,
                                     Consumer<? super V> apply) {
        // The value and the apply consumer go to the peer as given; this method does not call
        // apply itself.
        this.peer.request(type, value, apply);
    }

    protected final void report(EventType<? extends ControlEvent<?>> type) {
        this.peer.report(type);
    }

    /** Reports a change from {@code previous} to {@code value}. */
    protected final <V> void report(EventType<? extends ValueEvent<?, V>> type, V value, V previous) {
        // The previous value is sent along with the new one so listeners can see both.
        this.peer.report(type, value, previous);
    }

    protected final boolean isHandled(EventType<?> type) {
        // Asks the peer whether the given type counts as handled.
        return this.peer.isHandled(type);
    }

    @Override
    public String toString() {
        // Only the simple class name, which is an empty string for anonymous subclasses. No id or
        // state is included.
        return getClass().getSimpleName();
    }
}
