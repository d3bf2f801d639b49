/*
 * Adapts a ComponentHooks to NodeHooks so a node can drive an extension component like any other.
 * Layout, painting, theming, text input, events, state snapshots, child removal, child clip, focus
 * and attach/detach calls pass through unchanged, with the same arguments and results. Enablement,
 * disable, release and press notifications are dropped, and edgeScroll reports false for every
 * point.
 */
package org.renvebex.strata.core.node;

import java.util.Objects;
import java.util.Set;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.Event;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.extension.peer.ComponentHooks;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.TextInputKind;
import org.renvebex.strata.api.theme.Theme;

/**
 * {@link NodeHooks} backed by a {@link ComponentHooks}. Every callback the {@link ComponentHooks} does not model is a no-op.
 */
final class ExtensionHooks implements NodeHooks {
    /**
     * The only delegate; it is required non-null, so forwarding never checks for null.
     */
    private final ComponentHooks hooks;

    ExtensionHooks(final ComponentHooks hooks) {
        this.hooks = Objects.requireNonNull(hooks, "hooks");
    }

    @Override
    public Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        return this.hooks.measure(context, availableWidth, availableHeight);
    }

    @Override
    public Size measureMinimum(final MeasureContext context) {
        return this.hooks.measureMinimum(context);
    }

    @Override
    public float baseline() {
        return this.hooks.baseline();
    }

    @Override
    public void arrange(final ArrangeContext context, final Rect bounds) {
        this.hooks.arrange(context, bounds);
    }

    @Override
    public void paint(final Painter painter, final Rect bounds) {
        this.hooks.paint(painter, bounds);
    }

    @Override
    public Set<String> requiredStyleKeys() {
        return this.hooks.requiredStyleKeys();
    }

    @Override
    public void applyTheme(final Theme theme) {
        this.hooks.applyTheme(theme);
    }

    @Override
    public boolean acceptsTextInput() {
        return this.hooks.acceptsTextInput();
    }

    @Override
    public TextInputKind textInputKind() {
        return this.hooks.textInputKind();
    }

    @Override
    public void handle(final EventType<?> type, final Event event) {
        this.hooks.handle(type, event);
    }

    @Override
    public Object snapshotState() {
        return this.hooks.snapshotState();
    }

    /**
     * ContainerNode calls this before detaching the child, while the child still has its parent.
     */
    @Override
    public void childRemoved(final Component<?> child) {
        this.hooks.childRemoved(child);
    }

    @Override
    public Rect childClip() {
        // For a container, this rect both clips child painting and limits which pointer positions
        // reach children in hit testing.
        return this.hooks.childClip();
    }

    @Override
    public void paintOverChildren(final Painter painter, final Rect bounds) {
        this.hooks.paintOverChildren(painter, bounds);
    }

    @Override
    public void descendantFocused(final Component<?> descendant) {
        this.hooks.descendantFocused(descendant);
    }

    @Override
    public void attached() {
        this.hooks.attached();
    }

    @Override
    public void detached() {
        this.hooks.detached();
    }

    /**
     * Enablement, disable, release and press notifications are not forwarded to extension
     * components.
     */
    @Override
    public void enabledChanged() {
    }

    @Override
    public void disabled() {
    }

    @Override
    public void released() {
    }

    @Override
    public void pressedWithin(final Component<?> target) {
    }

    /**
     * Returns false regardless of the coordinates.
     */
    @Override
    public boolean edgeScroll(final float x, final float y) {
        return false;
    }
}
