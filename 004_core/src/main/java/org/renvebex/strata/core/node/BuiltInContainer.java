package org.renvebex.strata.core.node;

import java.util.List;
import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Container;
import org.renvebex.strata.api.geometry.Rect;

/**
 * The base for built-in containers ({@link Container}): a {@link BuiltInComposite composite} that exposes its children, padding,
 * text style, clipping, background and border publicly &#8212; a one-line forwarder per method to the concrete {@link #node()}.
 *
 * @param <T> the container's concrete self-type.
 */
public abstract class BuiltInContainer<T extends Container<T>> extends BuiltInComposite<T> implements Container<T> {

    /** The constructor every container subclass uses: it builds a non-composite {@link ContainerNode node}. */
    protected BuiltInContainer(final ComponentFactoryImpl factory) {
        // Containers use composite=false, which sets them apart from plain composites in the
        // shared ContainerNode.
        super(factory, false);
    }

    /** The area inside the container's padding. */
    protected final Rect contentBox() {
        // Built from the current bounds and padding, so it is stale until the container has been
        // arranged.
        return bounds().shrink(padding());
    }

    // ---- The child list - a one-hop forwarder to the shared ContainerNode ----

    public final List<Component<?>> children() {
        // Returns the same list that the composite's childList seam returns.
        return node().children();
    }

    public final T add(final Component<?> child) {
        node().add(child);
        return self();
    }

    public final T insert(final int index, final Component<?> child) {
        node().insert(index, child);
        return self();
    }

    public final T move(final Component<?> child, final int index) {
        node().move(child, index);
        return self();
    }

    public final int indexOf(final Component<?> child) {
        return node().indexOf(child);
    }

    public final T raise(final Component<?> child) {
        node().raise(child);
        return self();
    }

    public final T lower(final Component<?> child) {
        node().lower(child);
        return self();
    }

    public final List<Component<?>> paintOrder() {
        return node().paintOrder();
    }

    public final T remove(final Component<?> child) {
        node().remove(child);
        return self();
    }

    public final T clear() {
        node().clear();
        return self();
    }

    // ---- The read-mirrors - a one-hop forwarder to the shared ContainerNode ----

    public final org.renvebex.strata.api.geometry.Insets padding() {
        return node().padding();
    }

    public final T clearPadding() {
        // Null is the cleared state. setPadding rejects null, so this is the only way to reach it.
        node().setPadding(null);
        return self();
    }

    public final T setPadding(final org.renvebex.strata.api.geometry.Insets padding) {
        node().setPadding(Objects.requireNonNull(padding, "padding"));
        return self();
    }

    public final java.util.Optional<org.renvebex.strata.api.text.TextStylePatch> textStyle() {
        // A container with no text style patch set yields an empty Optional.
        return java.util.Optional.ofNullable(node().textStyle());
    }

    public final T setTextStyle(final org.renvebex.strata.api.text.TextStylePatch patch) {
        node().setTextStyle(patch);
        return self();
    }

    public final boolean clipsChildren() {
        return node().clipsChildren();
    }

    public final T setClipChildren(final boolean clipChildren) {
        node().setClipChildren(clipChildren);
        return self();
    }

    // ---- Background and border, made public for the fluent self-return ----

    @Override
    public final org.renvebex.strata.api.theme.Paint background() {
        // These overrides widen the protected accessors to public and make them final. The public
        // Container API and the protected seams therefore share a single implementation.
        return super.background();
    }

    @Override
    public final T setBackground(final org.renvebex.strata.api.theme.Paint background) {
        return super.setBackground(background);
    }

    @Override
    public final org.renvebex.strata.api.theme.Border border() {
        return super.border();
    }

    @Override
    public final T setBorder(final org.renvebex.strata.api.theme.Border border) {
        return super.setBorder(border);
    }

}
