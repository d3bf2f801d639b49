/*
 * Keeps a container's children in two parallel lists, one of nodes and one of their components,
 * plus a cached paint order sorted by z-index and then by a per-container paint sequence. Insert,
 * move and remove keep both lists aligned, attach or detach the child through the root when there
 * is one, and invalidate layout. Raise, lower and removal only mark the paint order stale;
 * sortPaintOrder rebuilds it lazily before painting, hit testing or paintOrder(). Painting walks
 * that order bottom to top inside the hooks' child clip, and hit testing walks it top to bottom. A
 * text style patch yields a derived theme for descendants through childTheme, cached per inherited
 * theme instance.
 */
package org.renvebex.strata.core.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.extension.peer.ContainerPeer;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.text.TextStylePatch;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.paint.CanvasPainter;
import org.renvebex.strata.spi.Canvas;

/**
 * Node implementation backing container components. Children may be added and removed at runtime, which invalidates the
 * layout.
 */
public final class ContainerNode extends Node implements ContainerPeer {

    /**
     * Shared empty array, so a new container allocates no paint order until sortPaintOrder first
     * needs slots.
     */
    private static final Node[] NO_NODES = new Node[0];

    /**
     * Index i here and in children always refers to the same child; every mutation updates both
     * lists together.
     */
    private final List<Node> childNodes;
    private final List<Component<?>> children;
    /**
     * Created once over children, so callers of children() see later changes but cannot modify the
     * list.
     */
    private final List<Component<?>> childrenView;

    /**
     * Effective padding: either the explicit value from setPadding or the current default.
     */
    private Insets padding;
    private Insets defaultPadding;
    /**
     * True only while setPadding last received a non-null value; it stops setDefaultPadding from
     * overriding an explicit value.
     */
    private boolean paddingSet;
    private boolean clipChildren;
    private final boolean composite;
    /**
     * patched caches the theme derived from patchedFrom with textPatch; it is reused while the
     * inherited theme is the same instance.
     */
    private TextStylePatch textPatch;
    private Theme patchedFrom;
    private Theme patched;

    // Paint order cache, re-sorted lazily when invalidated.
    private Node[] paintOrder;
    /**
     * The array may be longer than the child count; only the first paintCount slots are valid.
     */
    private int paintCount;
    private boolean paintOrderValid;
    /**
     * topSequence only grows and bottomSequence only shrinks, so sequences within one container
     * never repeat. Example: after three inserts top is 3; raise then gives 4, and lower gives -1.
     */
    private long topSequence;
    private long bottomSequence;

    /**
     * Starts with an empty, already valid paint order, no padding and clipping enabled.
     */
    ContainerNode(final ComponentFactoryImpl ui, final Component<?> facade, final NodeHooks hooks, final boolean composite) {
        super(ui, facade, hooks);
        this.composite = composite;
        this.childNodes = new ArrayList<>();
        this.children = new ArrayList<>();
        this.childrenView = Collections.unmodifiableList(children);
        this.padding = Insets.NONE;
        this.defaultPadding = Insets.NONE;
        this.clipChildren = true; // children are clipped by default
        this.paintOrder = NO_NODES;
        this.paintOrderValid = true;
    }

    /**
     * Wraps the node list in a new unmodifiable view on each call, unlike children(), which
     * returns one fixed view.
     */
    public List<Node> childNodes() {
        return Collections.unmodifiableList(this.childNodes);
    }

    @Override
    public boolean isComposite() {
        return this.composite;
    }

    public List<Component<?>> children() {
        return this.childrenView;
    }

    public void add(final Component<?> child) {
        this.insert(this.childNodes.size(), child);
    }

    public void insert(final int index, final Component<?> child) {
        this.insert(index, child, false);
    }

    private void insert(final int index, final Component<?> child, final boolean content) {
        this.checkThread();
        // The bound is size + 1 because inserting at index size appends.
        Objects.checkIndex(index, this.childNodes.size() + 1);
        final Node childNode = this.factory().nodeOf(child);
        // Rejects a child that already has a parent, is this container or one of its ancestors, or
        // is the content of a host because it has its own root.
        if (childNode.parentNode() != null) {
            throw new IllegalArgumentException(child + " already belongs to " + childNode.parentNode().facade());
        }
        if (childNode == this || this.isDescendantOf(childNode)) {
            throw new IllegalArgumentException("Adding " + child + " to " + this.facade() + " would create a cycle");
        }
        if (childNode.root() != null) {
            throw new IllegalArgumentException(child + " is the content of a host and cannot be added to a container");
        }
        // Validate before any mutation so a rejected component leaves the tree untouched.
        final Root root = this.root();
        // checkTheme can throw, so it runs before the lists change.
        if (root != null) {
            root.checkTheme(childNode);
        }
        this.childNodes.add(index, childNode);
        this.children.add(index, childNode.facade());
        childNode.setParent(this);
        childNode.setContent(content);
        // The next top sequence makes a new child paint above siblings inserted earlier that share
        // its z-index.
        childNode.setPaintSequence(++this.topSequence);
        this.paintOrderValid = false;
        // Layout is invalidated in finally because the child is already in both lists even if
        // attachTree throws.
        try {
            if (root != null) {
                root.attachTree(childNode);
            }
        } finally {
            this.invalidateLayout();
        }
    }

    /**
     * Content children are flagged through setContent; remove clears the flag again.
     */
    public void addContent(final Component<?> child) {
        this.insert(this.childNodes.size(), child, true);
    }

    public void insertContent(final int index, final Component<?> child) {
        this.insert(index, child, true);
    }

    /**
     * Throws if child is absent. The target index must already exist because the child is removed
     * before it is reinserted. Example: [A, B, C] with move(A, 2) removes A to give [B, C], then
     * inserts at 2 to give [B, C, A]. Paint sequences stay untouched, so stacking among children
     * with equal z-index does not change.
     */
    public void move(final Component<?> child, final int index) {
        this.checkThread();
        final int from = this.requireChild(child);
        Objects.checkIndex(index, this.childNodes.size());
        if (from == index) {
            return;
        }
        final Node node = this.childNodes.remove(from);
        this.childNodes.add(index, node);
        this.children.remove(from);
        this.children.add(index, node.facade());
        this.invalidateLayout();
        final Root root = this.root();
        if (root != null) {
            root.treeChanged();
        }
    }

    /**
     * Compares by identity rather than equals, and returns -1 when the component is not a child.
     */
    public int indexOf(final Component<?> child) {
        for (int index = 0; index < this.children.size(); index++) {
            if (this.children.get(index) == child) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Throws if child is absent. When the child already holds the top sequence, it returns without
     * a repaint.
     */
    public void raise(final Component<?> child) {
        final Node node = this.childNodes.get(this.requireChild(child));
        if (node.paintSequence() != this.topSequence) {
            node.setPaintSequence(++this.topSequence);
            this.paintOrderValid = false;
            this.repaint();
        }
    }

    /**
     * Mirror of raise: when the child already holds the bottom sequence, no repaint happens.
     */
    public void lower(final Component<?> child) {
        final Node node = this.childNodes.get(this.requireChild(child));
        if (node.paintSequence() != this.bottomSequence) {
            node.setPaintSequence(--this.bottomSequence);
            this.paintOrderValid = false;
            this.repaint();
        }
    }

    /**
     * Copies the components bottom to top into a fresh list, so later reordering does not affect
     * the result.
     */
    public List<Component<?>> paintOrder() {
        this.sortPaintOrder();
        final List<Component<?>> order = new ArrayList<>(this.paintCount);
        for (int index = 0; index < this.paintCount; index++) {
            order.add(this.paintOrder[index].facade());
        }
        return Collections.unmodifiableList(order);
    }

    /** Marks the paint order stale. */
    void paintOrderChanged() {
        this.paintOrderValid = false;
    }

    /**
     * A component that is not a child is ignored here, whereas move, raise and lower throw.
     */
    public void remove(final Component<?> child) {
        final int index = this.indexOf(child);
        if (index < 0) {
            return;
        }
        this.checkThread();
        final Node childNode = this.childNodes.remove(index);
        this.children.remove(index);
        // The removed node can stay in the paint order array until the next sort, which nulls out
        // the stale tail.
        this.paintOrderValid = false;
        this.hooks().childRemoved(childNode.facade()); // notify the hooks of the removal
        final Root root = this.root();
        try {
            if (root != null) {
                root.detachTree(childNode);
            }
        } finally {
            // Runs in finally, so even when detachTree throws the child ends up parentless and can
            // be added elsewhere.
            childNode.setParent(null);
            childNode.setContent(false);
            this.invalidateLayout();
        }
    }

    public void clear() {
        // Iterates a copy because each remove call shrinks children.
        for (final Component<?> child : List.copyOf(this.children)) {
            this.remove(child);
        }
    }

    public Insets padding() {
        return this.padding;
    }

    /**
     * Passing null restores the default padding and marks padding as unset.
     */
    public void setPadding(final Insets padding) {
        this.paddingSet = padding != null;
        this.padding = padding != null ? padding : this.defaultPadding;
        this.invalidateLayout();
    }

    /**
     * While no explicit padding is set, the new default takes effect at once; layout is only
     * invalidated when the value differs.
     */
    public void setDefaultPadding(final Insets padding) {
        this.defaultPadding = Objects.requireNonNull(padding, "padding");
        if (!this.paddingSet && !this.padding.equals(padding)) {
            this.padding = padding;
            this.invalidateLayout();
        }
    }

    public TextStylePatch textStyle() {
        return this.textPatch;
    }

    /**
     * An equal patch changes nothing. Otherwise the cache is dropped, and with an attached, themed
     * root the root theme is applied again to every descendant.
     */
    public void setTextStyle(final TextStylePatch patch) {
        if (Objects.equals(this.textPatch, patch)) {
            return;
        }
        this.textPatch = patch;
        this.patchedFrom = null; // invalidate the cached patched theme
        this.patched = null;
        final Root root = this.root();
        if (root != null && root.theme() != null) {
            // Iterates a copy, so a child list changed during applyTheme does not break the loop.
            for (final Node child : List.copyOf(this.childNodes)) {
                reapply(child, root.theme());
            }
        }
    }

    /**
     * Re-applies the theme to a subtree so descendants pick up updated text styles.
     */
    private static void reapply(final Node node, final Theme theme) {
        node.applyTheme(theme);
        if (node instanceof final ContainerNode container) {
            for (final Node child : List.copyOf(container.childNodes)) {
                reapply(child, theme);
            }
        }
    }

    /**
     * Resolves ancestors first, so patches compose from the outermost container inward: an outer
     * patch applies to the root theme, and this patch applies to that result. A null or empty
     * patch passes the inherited theme through. Because the cache is keyed on identity, a rebuilt
     * ancestor theme triggers a rebuild here too.
     */
    Theme childTheme(final Theme theme) {
        final ContainerNode parent = this.parentNode();
        final Theme inherited = parent != null ? parent.childTheme(theme) : theme;
        if (this.textPatch == null || this.textPatch.isEmpty()) {
            return inherited;
        }
        if (this.patchedFrom != inherited) {
            this.patched = patch(inherited, this.textPatch);
            this.patchedFrom = inherited;
        }
        return this.patched;
    }

    /**
     * Runs each text style in the source theme through patch.apply, then copies any layer found
     * under a paint, text style, insets or metrics key.
     */
    private static Theme patch(final Theme theme, final TextStylePatch patch) {
        final Theme.Builder builder = theme.toBuilder();
        for (final Map.Entry<String, TextStyle> entry : theme.textStyles().entrySet()) {
            builder.textStyle(entry.getKey(), patch.apply(entry.getValue()));
        }
        // Carry over the layers of every key of the source theme.
        copyLayers(theme, theme.paints().keySet(), builder);
        copyLayers(theme, theme.textStyles().keySet(), builder);
        copyLayers(theme, theme.insets().keySet(), builder);
        copyLayers(theme, theme.metrics().keySet(), builder);
        return builder.build();
    }

    private static void copyLayers(final Theme theme, final Set<String> names, final Theme.Builder builder) {
        for (final String name : names) {
            // Names without a layer are skipped.
            theme.layer(name).ifPresent(layer -> builder.layer(name, layer));
        }
    }

    public boolean clipsChildren() {
        return this.clipChildren;
    }

    /**
     * Repaints even when the value does not change.
     */
    public void setClipChildren(final boolean clipChildren) {
        this.clipChildren = clipChildren;
        this.repaint();
    }

    @Override
    protected void paintChildren(final CanvasPainter painter) {
        if (this.childNodes.isEmpty()) {
            return;
        }
        this.sortPaintOrder();
        final Node[] order = this.paintOrder;
        final int count = this.paintCount;
        // Without clipping, every child paints, including those outside the bounds.
        if (!this.clipChildren) {
            for (int index = 0; index < count; index++) {
                order[index].paint(painter);
            }
            return;
        }
        // Children whose bounds miss the clip are skipped entirely, and popClip in finally keeps
        // the canvas clip stack balanced if a child's paint throws.
        final Rect clip = this.hooks().childClip();
        final Canvas canvas = painter.canvas();
        canvas.pushClip(clip);
        try {
            for (int index = 0; index < count; index++) {
                final Node child = order[index];
                if (child.bounds().intersects(clip)) {
                    child.paint(painter);
                }
            }
        } finally {
            canvas.popClip();
        }
    }

    @Override
    public Node hitTest(final float x, final float y) {
        // An invisible, non-hit-testable or empty container hides its children from hit testing as
        // well.
        if (!this.isVisible() || !this.isHitTestVisible() || this.bounds().isEmpty()) {
            return null;
        }
        final boolean inside = this.bounds().contains(x, y);
        // With clipping on, a point outside the bounds, or inside the bounds but outside the child
        // clip, never reaches the children; the result is this container or null. Without
        // clipping, children that overflow the bounds can still be hit.
        if (this.clipChildren && (!inside || !this.hooks().childClip().contains(x, y))) {
            return inside ? this : null;
        }
        this.sortPaintOrder();
        // Tests from the topmost child down, so the child painted last wins where children
        // overlap.
        for (int index = this.paintCount - 1; index >= 0; index--) {
            final Node hit = this.paintOrder[index].hitTest(x, y);
            if (hit != null) {
                return hit;
            }
        }
        return inside ? this : null;
    }

    /** Re-sorts the cached paint order with an insertion sort if it was invalidated. */
    private void sortPaintOrder() {
        // Stays valid until insert, remove, raise, lower or paintOrderChanged clears the flag.
        if (this.paintOrderValid) {
            return;
        }
        this.paintOrderValid = true;
        final int count = this.childNodes.size();
        // Grows to at least double the size. Example: length 4 with 5 children gives 8 slots.
        if (this.paintOrder.length < count) {
            this.paintOrder = new Node[Math.max(count, this.paintOrder.length * 2)];
        } else if (count < this.paintCount) {
            // When children were removed, the stale tail is cleared so removed nodes are not kept
            // reachable.
            Arrays.fill(this.paintOrder, count, this.paintCount, null);
        }
        final Node[] order = this.paintOrder;
        // Insertion sort in child-list order. Example: A(z 0, seq 1), B(z 0, seq -1), C(z 1, seq
        // 2): B shifts in front of A to give [B, A]; C stays last because its z-index is higher,
        // giving [B, A, C].
        for (int index = 0; index < count; index++) {
            final Node node = this.childNodes.get(index);
            int slot = index - 1;
            while (slot >= 0 && drawsAfter(order[slot], node)) {
                order[slot + 1] = order[slot];
                slot--;
            }
            order[slot + 1] = node;
        }
        this.paintCount = count;
    }

    /** Whether {@code a} paints above {@code b}: greater z-index first, then higher paint sequence. */
    private static boolean drawsAfter(final Node a, final Node b) {
        if (a.zIndex() != b.zIndex()) {
            return a.zIndex() > b.zIndex();
        }
        return a.paintSequence() > b.paintSequence();
    }

    /**
     * Throws NullPointerException for null and IllegalArgumentException when the component is not
     * a child; otherwise returns its index.
     */
    private int requireChild(final Component<?> child) {
        Objects.requireNonNull(child, "child");
        final int index = this.indexOf(child);
        if (index < 0) {
            throw new IllegalArgumentException(child + " is not a child of " + this.facade());
        }
        return index;
    }

    /**
     * Walks this container's parent chain, so it is true exactly when candidate is an ancestor;
     * insert uses it to reject cycles.
     */
    private boolean isDescendantOf(final Node candidate) {
        for (ContainerNode node = this.parentNode(); node != null; node = node.parentNode()) {
            if (node == candidate) {
                return true;
            }
        }
        return false;
    }
}
