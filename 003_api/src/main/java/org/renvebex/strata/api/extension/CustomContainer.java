/*
 * Gives custom components a way to host children by forwarding each child-list, padding,
 * text-style and clipping call to whatever containerPeer() returns. Each setter then returns
 * self() so calls chain on the concrete type T. contentBox() combines the component's bounds()
 * with the peer's padding to find the area children should occupy. Background and border keep the
 * composite's behaviour but are sealed here along with every other member. Because all overrides
 * are final, subclasses change child handling only through the peer, not by overriding these
 * methods.
 */
package org.renvebex.strata.api.extension;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Container;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.text.TextStylePatch;
import org.renvebex.strata.api.theme.Border;
import org.renvebex.strata.api.theme.Paint;

/**
 * A {@link CustomComposite} that also hosts children. Child management is delegated to
 * {@link #containerPeer()}; {@link #contentBox()} gives the area left for children.
 *
 * @param <T> the concrete type, enabling the fluent setter chain
 */
public abstract class CustomContainer<T extends Container<T>> extends CustomComposite<T> implements Container<T> {

    protected CustomContainer(final ComponentFactory factory) {
        super(factory);
    }

    /** The region left for children once the container's own {@linkplain #padding() padding} is inset. */
    protected final Rect contentBox() {
        // Recomputed on every call from the current bounds and the peer's current padding, so a
        // later setPadding or clearPadding takes effect without any cached value to reset.
        return this.bounds().shrink(this.padding());
    }

    @Override
    public final List<Component<?>> children() {
        return this.containerPeer().children();
    }

    @Override
    public final T add(final Component<?> child) {
        this.containerPeer().add(child);
        return this.self();
    }

    @Override
    public final T insert(final int index, final Component<?> child) {
        this.containerPeer().insert(index, child);
        return this.self();
    }

    @Override
    public final T move(final Component<?> child, final int index) {
        this.containerPeer().move(child, index);
        return this.self();
    }

    @Override
    public final int indexOf(final Component<?> child) {
        return this.containerPeer().indexOf(child);
    }

    @Override
    public final T raise(final Component<?> child) {
        this.containerPeer().raise(child);
        return this.self();
    }

    @Override
    public final T lower(final Component<?> child) {
        this.containerPeer().lower(child);
        return this.self();
    }

    @Override
    public final List<Component<?>> paintOrder() {
        return this.containerPeer().paintOrder();
    }

    @Override
    public final T remove(final Component<?> child) {
        this.containerPeer().remove(child);
        return this.self();
    }

    @Override
    public final T clear() {
        this.containerPeer().clear();
        return this.self();
    }

    @Override
    public final Insets padding() {
        return this.containerPeer().padding();
    }

    @Override
    public final T setPadding(final Insets padding) {
        // Null is rejected here with a NullPointerException before the peer sees it. This leaves
        // clearPadding as the only path that hands the peer a null padding.
        this.containerPeer().setPadding(Objects.requireNonNull(padding, "padding"));
        return this.self();
    }

    @Override
    public final T clearPadding() {
        // Passing null is this class's way of asking the peer to drop the padding it has set.
        this.containerPeer().setPadding(null);
        return this.self();
    }

    @Override
    public final Optional<TextStylePatch> textStyle() {
        // The peer returns null when no style patch is set, and wrapping it keeps callers from
        // seeing that null.
        return Optional.ofNullable(this.containerPeer().textStyle());
    }

    @Override
    public final T setTextStyle(final TextStylePatch patch) {
        this.containerPeer().setTextStyle(patch);
        return this.self();
    }

    @Override
    public final boolean clipsChildren() {
        return this.containerPeer().clipsChildren();
    }

    @Override
    public final T setClipChildren(final boolean clipChildren) {
        this.containerPeer().setClipChildren(clipChildren);
        return this.self();
    }

    @Override
    public final Paint background() {
        // Overridden only to add final; the value still comes from the composite's own handling.
        return super.background();
    }

    @Override
    public final T setBackground(final Paint background) {
        return super.setBackground(background);
    }

    @Override
    public final Border border() {
        return super.border();
    }

    @Override
    public final T setBorder(final Border border) {
        return super.setBorder(border);
    }
}
