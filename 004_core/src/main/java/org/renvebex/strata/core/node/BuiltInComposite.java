package org.renvebex.strata.core.node;

import java.util.List;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;

/**
 * The base for built-in composites: a {@link BuiltInComponent} backed by a {@link ContainerNode} that arranges its own children
 * through {@link #arrange}, with hooks for child removal, child clipping, painting over children and descendant focus.
 *
 * @param <T> the composite's concrete self-type.
 */
public abstract class BuiltInComposite<T extends Component<T>> extends BuiltInComponent<T> {

    /** The constructor every composite subclass uses: it builds a {@link ContainerNode composite node}. */
    protected BuiltInComposite(final ComponentFactoryImpl factory) {
        // Every composite built here gets a ContainerNode with the composite flag set.
        super(factory, true, true);
    }

    /**
     * Builds a {@link ContainerNode} with the given {@code composite} flag.
     */
    BuiltInComposite(final ComponentFactoryImpl factory, final boolean composite) {
        // Package-private so only in-package bases, such as BuiltInContainer, can choose
        // composite=false.
        super(factory, true, composite);
    }

    @Override
    protected final ContainerNode node() {
        // Safe because both constructors pass container=true, so the node is always a
        // ContainerNode.
        return (ContainerNode) super.node();
    }

    // ---- Composite lifecycle hooks (the customisation points a subclass overrides) ----

    /** Arranges the composite's children within {@code bounds} &#8212; <em>this is the one method a composite implements</em>. */
    protected abstract void arrange(ArrangeContext context, Rect bounds);

    /** Reacts to a child being removed (the default does nothing). */
    protected void onChildRemoved(final Component<?> child) {
    }

    /** The region children are clipped to; this composite's bounds by default. */
    protected Rect childClip() {
        // Defaults to the full bounds, so children are clipped to the composite's outer edge,
        // padding included, when clipping is on.
        return bounds();
    }

    /** Paints on top of the composite's children (the default does nothing). */
    protected void paintOverChildren(final Painter painter, final Rect bounds) {
    }

    /** Reacts to a descendant gaining keyboard focus (the default does nothing). */
    protected void onDescendantFocused(final Component<?> descendant) {
    }

    // ---- Composite seams (a composite lays out and edits the tree) ----

    /** Marks the arrangement of the children as stale. */
    protected final void invalidateArrangement() {
        node().invalidateArrangement();
    }

    /** The composite's own child list. */
    protected final List<Component<?>> childList() {
        return node().children();
    }

    /**
     * Adds {@code child} to this composite.
     */
    protected final void addChild(final Component<?> child) {
        node().add(child);
    }

    /** Inserts {@code child} at {@code index}. */
    protected final void insertChild(final int index, final Component<?> child) {
        node().insert(index, child);
    }

    /** Adds {@code child} as content. */
    protected final void addContent(final Component<?> child) {
        node().addContent(child);
    }

    /** Inserts {@code child} as content at {@code index}. */
    protected final void insertContent(final int index, final Component<?> child) {
        node().insertContent(index, child);
    }

    /** Moves {@code child} to {@code index}. */
    protected final void moveChild(final Component<?> child, final int index) {
        node().move(child, index);
    }

    /** Raises {@code child} to the top of the paint stack. */
    protected final void raiseChild(final Component<?> child) {
        node().raise(child);
    }

    /** Lowers {@code child} to the bottom of the paint stack. */
    protected final void lowerChild(final Component<?> child) {
        node().lower(child);
    }

    /** Removes {@code child} from this composite. */
    protected final void removeChild(final Component<?> child) {
        node().remove(child);
    }

    /** Empties this composite's child list. */
    protected final void clearChildren() {
        node().clear();
    }

    /** Turns clipping of the children to {@link #childClip()} on or off. */
    protected final void setChildClipping(final boolean clip) {
        node().setClipChildren(clip);
    }

    // ---- Forwarders from the BuiltInComponent seams ----

    @Override
    final void arrangeHook(final ArrangeContext context, final Rect bounds) {
        // These forwarders are final so subclasses customise through the protected hooks above,
        // never the package-private seams.
        arrange(context, bounds);
    }

    @Override
    final void childRemovedHook(final Component<?> child) {
        onChildRemoved(child);
    }

    @Override
    final Rect childClipHook() {
        return childClip();
    }

    @Override
    final void paintOverChildrenHook(final Painter painter, final Rect bounds) {
        paintOverChildren(painter, bounds);
    }

    @Override
    final void descendantFocusedHook(final Component<?> descendant) {
        onDescendantFocused(descendant);
    }

}
