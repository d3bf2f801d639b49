package org.renvebex.strata.api.extension;

import java.util.List;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.extension.peer.ContainerPeer;
import org.renvebex.strata.api.geometry.Rect;

/**
 * The child-management tier on top of {@link CustomComponent}: a component
 * backed by a container peer that owns an ordered list of children.
 *
 * <p>Arrangement is the container's decision: {@link #arrange} assigns each
 * child its bounds through an {@link ArrangeContext}, which also measures
 * children.
 */
public abstract class CustomComposite<T extends Component<T>> extends CustomComponent<T> {

    protected CustomComposite(ComponentFactory factory) {
        // Passing true is the only route to createContainerPeer; a leaf can never end up with a
        // container peer.
        super(factory, true);
    }

    /**
     * The cast holds because the constructor always passes container=true, so the factory built a
     * container peer.
     */
    final ContainerPeer containerPeer() {
        return (ContainerPeer) super.peer();
    }

    /** Assigns each child its bounds through the arrange context. */
    protected abstract void arrange(ArrangeContext context, Rect bounds);

    /** A child left this container's tree. */
    protected void onChildRemoved(Component<?> child) {
    }

    /** The rect descendants are clipped to; {@link #bounds()} by default. */
    protected Rect childClip() {
        return bounds();
    }

    /** Paints above this container's descendants; no-op by default. */
    protected void paintOverChildren(Painter painter, Rect bounds) {
    }

    /** A descendant of this container gained focus. */
    protected void onDescendantFocused(Component<?> descendant) {
    }

    /** Requests a new arrangement pass. */
    protected final void invalidateArrangement() {
        // This goes through peer() and not containerPeer(), so invalidateArrangement is available
        // on the base peer type.
        peer().invalidateArrangement();
    }

    // ── Child management ──────────────────────────────────────────────────────

    /** The children of this container. */
    protected final List<Component<?>> childList() {
        // The returned list is whatever the peer exposes; whether changes to it reach the peer is
        // decided by the peer and not here.
        return containerPeer().children();
    }

    protected final void addChild(Component<?> child) {
        containerPeer().add(child);
    }

    /** Adds a child as content of this container. */
    protected final void addContent(Component<?> child) {
        containerPeer().addContent(child);
    }

    protected final void insertChild(int index, Component<?> child) {
        containerPeer().insert(index, child);
    }

    protected final void moveChild(Component<?> child, int index) {
        containerPeer().move(child, index);
    }

    protected final void raiseChild(Component<?> child) {
        containerPeer().raise(child);
    }

    protected final void lowerChild(Component<?> child) {
        containerPeer().lower(child);
    }

    protected final void removeChild(Component<?> child) {
        containerPeer().remove(child);
    }

    protected final void clearChildren() {
        containerPeer().clear();
    }

    /** Sets whether children are clipped. */
    protected final void setChildClipping(boolean clip) {
        containerPeer().setClipChildren(clip);
    }

    // ── Hook overrides bridging to the container callbacks ────────────────────

    @Override
    final void arrangeHook(ArrangeContext context, Rect bounds) {
        arrange(context, bounds);
    }

    @Override
    final void childRemovedHook(Component<?> child) {
        onChildRemoved(child);
    }

    @Override
    final Rect childClipHook() {
        return childClip();
    }

    @Override
    final void paintOverChildrenHook(Painter painter, Rect bounds) {
        paintOverChildren(painter, bounds);
    }

    @Override
    final void descendantFocusedHook(Component<?> descendant) {
        onDescendantFocused(descendant);
    }
}
