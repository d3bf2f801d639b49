package org.renvebex.strata.api.extension.peer;

import java.util.Set;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.Event;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.TextInputKind;
import org.renvebex.strata.api.theme.Theme;

/**
 * The overridable part of a component type's implementation.
 *
 * <p>An implementation overrides the hooks it needs to customize measurement, arrangement,
 * painting, theming and event handling.</p>
 *
 * <p>Toolkit-internal: most applications never see this type.</p>
 */
public interface ComponentHooks {

    /**
     * Measures the desired box for the offered width and height.
     *
     * @param context the measurement context
     * @param availableWidth the offered width
     * @param availableHeight the offered height
     * @return the desired size
     */
    Size measure(MeasureContext context, final float availableWidth, final float availableHeight);

    /**
     * Measures the minimum box, as if the component were given no room to grow.
     *
     * @param context the measurement context
     * @return the minimum size
     */
    Size measureMinimum(MeasureContext context);

    /**
     * The distance from the top to the text baseline, in pixels.
     *
     * @return the first-baseline offset
     */
    float baseline();

    /**
     * Arranges the component's children within the given bounds.
     *
     * @param context the arrangement context
     * @param bounds the layout slot to arrange within
     */
    void arrange(ArrangeContext context, final Rect bounds);

    /**
     * Paints the component, from the given bounds.
     *
     * @param painter the painter
     * @param bounds the box to paint into
     */
    void paint(Painter painter, final Rect bounds);

    /**
     * The style keys a component styles against.
     *
     * @return the required style keys
     */
    Set<String> requiredStyleKeys();

    /**
     * Updates the implementation against the effective theme.
     *
     * @param theme the effective theme
     */
    void applyTheme(Theme theme);

    /**
     * Whether the component accepts text input.
     *
     * @return {@code true} to accept
     */
    boolean acceptsTextInput();

    /**
     * The kind of text input the component accepts, alongside {@link #acceptsTextInput()}.
     *
     * @return the text input kind
     */
    TextInputKind textInputKind();

    /**
     * Receives an event of the given type.
     *
     * @param type the event type
     * @param event the event
     */
    void handle(EventType<?> type, Event event);

    /**
     * The component's state in a detachable form, for carrying to an equivalent instance.
     *
     * @return the state, or {@code null} to stay stateless
     */
    Object snapshotState();

    /**
     * Notified when a direct child is removed.
     *
     * @param child the removed child
     */
    void childRemoved(Component<?> child);

    /**
     * The rect, in this component's frame, to clip its children to, or {@code null} for no
     * additional clip.
     *
     * @return the clip rect, or {@code null}
     */
    Rect childClip();

    /**
     * Paints over the children of the component, after they are drawn (a scroll view draws its
     * scrollbars here).
     *
     * @param painter the painter
     * @param bounds the slot bounds
     */
    void paintOverChildren(Painter painter, final Rect bounds);

    /**
     * Notified when a descendant gains focus, so a scroll view can keep it visible.
     *
     * @param descendant the focused descendant
     */
    void descendantFocused(Component<?> descendant);

    /**
     * Performs the implementation's one-time attachment work.
     */
    void attached();

    /**
     * Performs the implementation's one-time detachment work.
     */
    void detached();

}
