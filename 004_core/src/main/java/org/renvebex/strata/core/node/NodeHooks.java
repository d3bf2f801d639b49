/*
 * Callbacks a Node delegates to for layout, painting, theming, input and lifecycle. ContainerNode
 * calls childRemoved before it detaches a removed child, and uses childClip both as the paint clip
 * and as the hit-test limit for children. ExtensionHooks implements it by forwarding to
 * ComponentHooks.
 */
package org.renvebex.strata.core.node;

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
 * The layout, paint, theme and input behavior a {@link Node} delegates to; extension components supply it through
 * {@link ExtensionHooks}.
 */
interface NodeHooks {
    Size measure(MeasureContext context, float availableWidth, float availableHeight);

    Size measureMinimum(MeasureContext context);

    float baseline();

    void arrange(ArrangeContext context, Rect bounds);

    void paint(Painter painter, Rect bounds);

    Set<String> requiredStyleKeys();

    void applyTheme(Theme theme);

    boolean acceptsTextInput();

    TextInputKind textInputKind();

    void handle(EventType<?> type, Event event);

    Object snapshotState();

    /**
     * Receives the removed child's component before the child is detached and loses its parent.
     */
    void childRemoved(Component<?> child);

    /**
     * Compared directly against child bounds and pointer coordinates, so it must be in the same
     * coordinate space.
     */
    Rect childClip();

    void paintOverChildren(Painter painter, Rect bounds);

    void descendantFocused(Component<?> descendant);
    
    void attached();

    void detached();

    void enabledChanged();

    void disabled();

    void released();

    boolean edgeScroll(float x, float y);
    
    void pressedWithin(Component<?> target);
}
