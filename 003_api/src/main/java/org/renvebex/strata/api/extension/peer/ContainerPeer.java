package org.renvebex.strata.api.extension.peer;

import java.util.List;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.text.TextStylePatch;

/**
 * The toolkit-internal view of every container: the child and paint-order operations a
 * {@code Container} forwards to, plus its padding, subtree text style and child clipping.
 */
public interface ContainerPeer extends ComponentPeer {

    /**
     * The children, in document order.
     *
     * @return the children
     */
    List<Component<?>> children();

    /**
     * Adds a child at the end.
     *
     * @param child the child
     */
    void add(final Component<?> child);

    /**
     * Adds a child while building.
     *
     * @param child the component reference
     */
    void addContent(final Component<?> child);

    /**
     * Inserts a child at a position.
     *
     * @param index the position
     * @param child the child
     */
    void insert(final int index, final Component<?> child);

    /**
     * Moves a child to a position among its siblings.
     *
     * @param child the child
     * @param index the position
     */
    void move(final Component<?> child, final int index);

    /**
     * The position of a child among its siblings.
     *
     * @param child the child
     * @return the position
     */
    int indexOf(final Component<?> child);

    /**
     * Raises a child above its siblings in paint order.
     *
     * @param child the child
     */
    void raise(final Component<?> child);

    /**
     * Lowers a child beneath its siblings in paint order; see {@link #raise}.
     *
     * @param child the child
     */
    void lower(final Component<?> child);

    /**
     * The children in paint order.
     *
     * @return the children, bottom to top
     */
    List<Component<?>> paintOrder();

    /**
     * Removes a child from the container.
     *
     * @param child the child
     */
    void remove(final Component<?> child);

    /**
     * Removes every child.
     */
    void clear();

    /**
     * The padding the measurement contract insets from.
     *
     * @return the padding
     */
    Insets padding();

    /**
     * Sets the padding.
     *
     * @param padding the padding
     */
    void setPadding(final Insets padding);

    /**
     * The text-style patch this container applies to its descendant subtree, if any.
     *
     * @return the patch, or {@code null}
     */
    TextStylePatch textStyle();

    /**
     * Sets the text-style patch this container applies to its subtree.
     *
     * @param style the patch
     */
    void setTextStyle(final TextStylePatch style);

    /**
     * Whether drawing and hit-testing stop at this container's slot, for a scroll view.
     *
     * @return {@code true} if children are clipped to the slot
     */
    boolean clipsChildren();

    /**
     * Sets whether drawing and hit-testing stop at the container's slot.
     *
     * @param clip whether to clip
     */
    void setClipChildren(final boolean clip);

}
