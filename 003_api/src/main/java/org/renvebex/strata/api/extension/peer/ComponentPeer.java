package org.renvebex.strata.api.extension.peer;

import java.util.Optional;
import java.util.function.Consumer;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.attribute.popup.Popup;
import org.renvebex.strata.api.event.Event;
import org.renvebex.strata.api.event.EventHandler;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.extension.Environment;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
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
 * The toolkit-internal view of every component: the operations a {@code Component} handle
 * forwards to. Applications never see it.
 *
 * <p>It covers the visual, layout, input and binding state of a component, plus the
 * tree/attachment view the toolkit itself reads ({@code parent}, {@code ancestor},
 * {@code isAttached}).</p>
 */
public interface ComponentPeer {

    /**
     * The component's identifier, if it was given one.
     *
     * @return the id
     */
    Optional<String> id();

    /**
     * Gives the component an identifier, or clears it with {@code null}.
     *
     * @param id the identifier, or {@code null}
     */
    void setId(final String id);

    /**
     * The component's parent, or {@code null} for a root.
     *
     * @return the parent, or {@code null}
     */
    Component<?> parent();

    /**
     * The parent, if it is of the given API type.
     *
     * @param type the API type
     * @param <P> the API type
     * @return the parent
     */
    <P> Optional<P> parent(Class<P> type);

    /**
     * The nearest ancestor whose API type is a subtype of the given type, if any.
     *
     * @param type the ancestor's API type
     * @param <A> the ancestor's API type
     * @return the ancestor
     */
    <A> Optional<A> ancestor(Class<A> type);

    /**
     * Whether the component sits in a live window tree.
     *
     * @return {@code true} if attached
     */
    boolean isAttached();

    /**
     * The environment the component was created against, if attached.
     *
     * @return the environment, or {@code null} when detached
     */
    Environment environment();

    /**
     * The effective theme.
     *
     * @return the theme
     */
    Theme theme();

    // Visual

    /**
     * Whether the component participates in layout and paint.
     *
     * @return {@code true} if visible
     */
    boolean isVisible();

    /**
     * Sets whether the component participates in layout and paint.
     *
     * @param visible the visibility
     */
    void setVisible(final boolean visible);

    /**
     * Whether the component receives pointer events.
     *
     * @return {@code true} if hit-test visible
     */
    boolean isHitTestVisible();

    /**
     * Sets whether the component receives pointer events.
     *
     * @param hitTestVisible the hit-test visibility
     */
    void setHitTestVisible(final boolean hitTestVisible);

    /**
     * Whether the component accepts interaction.
     *
     * @return {@code true} if enabled
     */
    boolean isEnabled();

    /**
     * Sets whether the component accepts interaction.
     *
     * @param enabled the enabled state
     */
    void setEnabled(final boolean enabled);

    /**
     * Whether the component may receive keyboard focus.
     *
     * @return {@code true} if focusable
     */
    boolean isFocusable();

    /**
     * Sets whether the component may receive keyboard focus.
     *
     * @param focusable the focusability
     */
    void setFocusable(final boolean focusable);

    /**
     * Whether the component joins the sequential Tab ring.
     *
     * @return {@code true} if tabbable
     */
    boolean isTabbable();

    /**
     * Sets whether the component joins the sequential Tab ring.
     *
     * @param tabbable the tabbability
     */
    void setTabbable(final boolean tabbable);

    /**
     * The explicit tab priority.
     *
     * @return the tab index
     */
    int tabIndex();

    /**
     * Sets the explicit tab priority.
     *
     * @param index the tab index
     */
    void setTabIndex(final int index);

    /**
     * The pointer shape shown while the pointer rests over the component.
     *
     * @return the cursor
     */
    CursorKind cursor();

    /**
     * Shapes the pointer while it rests over the component.
     *
     * @param cursor the cursor
     */
    void setCursor(final CursorKind cursor);

    // Interaction state

    /**
     * Whether the pointer rests over the component.
     *
     * @return {@code true} if hovered
     */
    boolean isHovered();

    /**
     * Whether the pointer rests over the component or a descendant; the counterpart of
     * {@link #isHovered()} for highlighting containers.
     *
     * @return {@code true} if hovered within
     */
    boolean isHoverWithin();

    /**
     * Whether the focus rests on the component or a descendant.
     *
     * @return {@code true} if focused within
     */
    boolean isFocusWithin();

    /**
     * Whether the component is pressed.
     *
     * @return {@code true} if pressed
     */
    boolean isPressed();

    /**
     * Whether the component itself holds the keyboard focus.
     *
     * @return {@code true} if focused
     */
    boolean isFocused();

    /**
     * Whether the current focus should show a visible ring at this component.
     *
     * @return {@code true} if the current focus shows its ring
     */
    boolean isFocusVisible();

    /**
     * Moves the keyboard focus here.
     *
     * @return {@code true} once committed, {@code false} when refused
     */
    boolean requestFocus();

    // LayoutBox

    /**
     * The margin around the box.
     *
     * @return the margin
     */
    Insets margin();

    /**
     * Sets the margin around the box.
     *
     * @param margin the margin
     */
    void setMargin(final Insets margin);

    /**
     * The minimum width.
     *
     * @return the minimum width
     */
    float minWidth();

    /**
     * The maximum width.
     *
     * @return the maximum width
     */
    float maxWidth();

    /**
     * The minimum height.
     *
     * @return the minimum height
     */
    float minHeight();

    /**
     * The maximum height.
     *
     * @return the maximum height
     */
    float maxHeight();

    /**
     * Sets the minimum size.
     *
     * @param width the minimum width
     * @param height the minimum height
     */
    void setMinSize(final float width, final float height);

    /**
     * Sets the maximum size.
     *
     * @param width the maximum width
     * @param height the maximum height
     */
    void setMaxSize(final float width, final float height);

    /**
     * Fixes the box to a width.
     *
     * @param width the fixed width
     */
    void setWidth(final float width);

    /**
     * Fixes the box to a height.
     *
     * @param height the fixed height
     */
    void setHeight(final float height);

    /**
     * The horizontal alignment within the parent slot.
     *
     * @return the horizontal alignment
     */
    HorizontalAlignment horizontalAlignment();

    /**
     * The vertical alignment within the parent slot.
     *
     * @return the vertical alignment
     */
    VerticalAlignment verticalAlignment();

    /**
     * Sets the alignment within the parent slot.
     *
     * @param horizontal the horizontal alignment
     * @param vertical the vertical alignment
     */
    void setAlignment(final HorizontalAlignment horizontal, final VerticalAlignment vertical);

    /**
     * The flow direction.
     *
     * @return the flow direction
     */
    FlowDirection flowDirection();

    /**
     * Sets the flow direction explicitly.
     *
     * @param direction the flow direction
     */
    void setFlowDirection(final FlowDirection direction);

    /**
     * The horizontal render offset, applied at paint time over the arranged slot.
     *
     * @return the horizontal offset
     */
    float offsetX();

    /**
     * The vertical render offset, applied at paint time over the arranged slot.
     *
     * @return the vertical offset
     */
    float offsetY();

    /**
     * Sets the render offset, applied at paint time over the arranged slot.
     *
     * @param x the horizontal offset
     * @param y the vertical offset
     */
    void setOffset(final float x, final float y);

    // Opacity and stacking

    /**
     * The opacity multiplier in [0, 1].
     *
     * @return the opacity
     */
    float opacity();

    /**
     * Sets the opacity multiplier.
     *
     * @param opacity the opacity
     */
    void setOpacity(final float opacity);

    /**
     * The stacking order among its siblings: higher paints later.
     *
     * @return the z-index
     */
    int zIndex();

    /**
     * Sets the stacking order among siblings.
     *
     * @param zIndex the z-index
     */
    void setZIndex(final int zIndex);

    /**
     * The border, if any.
     *
     * @return the border
     */
    Border border();

    /**
     * Sets the border; pass {@code null} to remove it.
     *
     * @param border the border
     */
    void setBorder(final Border border);

    /**
     * The hover tooltip, if any.
     *
     * @return the tooltip
     */
    Tooltip tooltip();

    /**
     * Sets the hover tooltip; pass {@code null} to remove it.
     *
     * @param tooltip the tooltip
     */
    void setTooltip(final Tooltip tooltip);

    /**
     * The context menu, if any.
     *
     * @return the menu
     */
    Popup<?> contextMenu();

    /**
     * Sets the context menu; pass {@code null} to remove it.
     *
     * @param menu the menu
     */
    void setContextMenu(final Popup<?> menu);

    /**
     * The paint painted behind the component, if any.
     *
     * @return the background paint
     */
    Paint background();

    /**
     * Sets the background paint; pass {@code null} to remove it.
     *
     * @param paint the paint
     */
    void setBackground(final Paint paint);

    /**
     * The arranged bounds.
     *
     * @return the bounds
     */
    Rect bounds();

    // Measurement storage, read by a container layout after the children measure.

    /**
     * The desired width from the last measurement.
     *
     * @return the desired width
     */
    float desiredWidth();

    /**
     * The desired height from the last measurement.
     *
     * @return the desired height
     */
    float desiredHeight();

    // Invalidation and repaint.

    /**
     * Marks the layout dirty from this component.
     */
    void invalidateLayout();

    /**
     * Marks the arrangement dirty from this component.
     */
    void invalidateArrangement();

    /**
     * Requests a repaint of this component.
     */
    void repaint();

    /**
     * Requests another frame, for animation.
     */
    void repaintNextFrame();

    /**
     * Asks for another frame after the given time.
     *
     * @param millis the delay in milliseconds
     */
    void repaintAfter(final long millis);

    // Input: subscriptions and event requests and reports.

    /**
     * Subscribes a handler to an event type on this component.
     *
     * @param type the event type
     * @param priority the priority
     * @param handler the handler
     * @param <E> the event type parameter
     * @return the subscription
     */
    <E extends Event> Subscription subscribe(final EventType<E> type, final int priority, final EventHandler<? super E> handler);

    /**
     * Requests an event of the given type on this component.
     *
     * @param type the event type
     * @return {@code true} if the request was accepted
     */
    boolean request(final EventType<?> type);

    /**
     * Requests a change to a value under the given event type.
     *
     * @param type the event type
     * @param value the requested value
     * @param callback receives the resulting value
     * @param <V> the value type
     */
    <V> void request(final EventType<?> type, final V value, final Consumer<? super V> callback);

    /**
     * Reports an event of the given type from this component.
     *
     * @param type the event type
     */
    void report(final EventType<?> type);

    /**
     * Reports a value change under the given event type.
     *
     * @param type the event type
     * @param value the new value
     * @param previous the previous value
     * @param <V> the value type
     */
    <V> void report(final EventType<?> type, final V value, final V previous);

    /**
     * Whether the current event of the given type was handled.
     *
     * @param type the event type
     * @return {@code true} if it was handled
     */
    boolean isHandled(final EventType<?> type);

    /**
     * Turns a pseudo-state on or off.
     *
     * @param state the state
     * @param on whether the state is on
     */
    void setStyleState(final String state, final boolean on);

    /**
     * Whether the component is marked by the pseudo-state right now.
     *
     * @param state the state
     * @return {@code true} when marked
     */
    boolean hasStyleState(final String state);

    /**
     * Resolves a paint from the component's style, or the supplied fallback.
     *
     * @param key the paint key
     * @param fallback the fallback paint
     * @return the resolved paint
     */
    Paint stylePaint(final String key, final Paint fallback);

    /**
     * Resolves a text style from the component's style, or the supplied fallback.
     *
     * @param key the text style key
     * @param fallback the fallback text style
     * @return the resolved text style
     */
    TextStyle styleText(final String key, final TextStyle fallback);

    /**
     * Binds a state property to a source on this component's behalf.
     *
     * @param key the property key
     * @param source the source
     * @param <V> the property value type
     */
    <V> void bind(final PropertyKey<?, V> key, final Source<V> source);

    /**
     * Removes the binding on a state property of this component.
     *
     * @param key the property key
     */
    void unbind(final PropertyKey<?, ?> key);

}
