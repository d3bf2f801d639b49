/*
 * Holds the state of one node in a navigation tree: its label, an optional sprite or visual icon
 * with a size, flags, a tooltip, a badge count, a page factory with a kept page, and ordered
 * children. Each property setter stores the value, calls changed() and returns this so calls can
 * be chained. Structure, page and expansion changes go to the view returned by view() when there
 * is one. When there is none, the node drops its kept pages itself. items() hands out a copy of
 * the children, while children() exposes the live list.
 */
package org.renvebex.strata.core.control.pane;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.pane.NavigationEntry;
import org.renvebex.strata.api.control.pane.NavigationItem;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.visual.Visual;

/**
 * A node in a navigation tree. It may hold {@linkplain #items() child items} and a {@linkplain #setPage page}.
 */
public final class NavigationItemImpl extends NavigationEntryImpl implements NavigationItem {

    private Text text;
    private SpriteId iconSprite;
    private Visual iconVisual;
    /**
     * Both icon dimensions start at 16. Only setIcon(Visual) and setIconSize replace them, so a
     * sprite icon keeps whatever size was last set.
     */
    private float iconWidth;
    private float iconHeight;
    private boolean enabled;
    private Tooltip tooltip;
    private boolean selectable;
    private int badge;
    private Function<ComponentFactory, ? extends Component<?>> page;
    /**
     * Cleared by setPage when no view is attached, and by discardPages for this node and its whole
     * subtree.
     */
    private Component<?> keptPage;
    /**
     * Each child in this list has this item as its owner, set by addItem before the child is
     * appended.
     */
    private final List<NavigationItemImpl> children;
    private boolean expanded;

    public NavigationItemImpl(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.iconWidth = 16;
        this.iconHeight = 16;
        this.enabled = true;
        this.selectable = true;
        this.children = new ArrayList<>();
    }

    @Override
    public Text text() {
        return this.text;
    }

    @Override
    public NavigationItem setText(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        changed();
        return this;
    }

    @Override
    public Optional<SpriteId> iconSprite() {
        return Optional.ofNullable(this.iconSprite);
    }

    @Override
    public Optional<Visual> iconVisual() {
        return Optional.ofNullable(this.iconVisual);
    }

    @Override
    public NavigationItem setIcon(final SpriteId sprite) {
        this.iconSprite = Objects.requireNonNull(sprite, "sprite");
        this.iconVisual = null;
        changed();
        return this;
    }

    @Override
    public NavigationItem setIcon(final Visual visual) {
        this.iconVisual = Objects.requireNonNull(visual, "visual");
        this.iconSprite = null;
        // A visual icon takes its size from the visual, overriding an earlier setIconSize.
        // setIconSize can still be called afterwards to change it.
        this.iconWidth = visual.size().width();
        this.iconHeight = visual.size().height();
        changed();
        return this;
    }

    @Override
    public NavigationItem clearIcon() {
        this.iconSprite = null;
        this.iconVisual = null;
        changed();
        return this;
    }

    @Override
    public float iconWidth() {
        return this.iconWidth;
    }

    @Override
    public float iconHeight() {
        return this.iconHeight;
    }

    @Override
    public NavigationItem setIconSize(final float width, final float height) {
        // NaN fails the isFinite check, so it is rejected along with negatives and infinities.
        // Zero is accepted: setIconSize(0, 24) passes, while setIconSize(-1, 16) throws.
        if (width < 0 || height < 0 || !Float.isFinite(width) || !Float.isFinite(height)) {
            throw new IllegalArgumentException("Icon size must be finite and not negative: " + width + " x " + height);
        }
        this.iconWidth = width;
        this.iconHeight = height;
        changed();
        return this;
    }

    /**
     * Sprite icon, or {@code null}.
     */
    SpriteId sprite() {
        return this.iconSprite;
    }

    /**
     * Custom {@linkplain #setIcon visual icon}, or {@code null}.
     */
    Visual visual() {
        return this.iconVisual;
    }

    boolean hasIcon() {
        // The icon setters clear the other form, so at most one of the two fields is non-null at a
        // time.
        return this.iconSprite != null || this.iconVisual != null;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public NavigationItem setEnabled(final boolean enabled) {
        this.enabled = enabled;
        changed();
        return this;
    }

    @Override
    public Optional<Tooltip> tooltip() {
        return Optional.ofNullable(this.tooltip);
    }

    @Override
    public NavigationItem clearTooltip() {
        this.tooltip = null;
        changed();
        return this;
    }

    @Override
    public NavigationItem setTooltip(final Tooltip tooltip) {
        this.tooltip = Objects.requireNonNull(tooltip, "tooltip");
        changed();
        return this;
    }

    @Override
    public boolean isSelectable() {
        return this.selectable;
    }

    @Override
    public NavigationItem setSelectable(final boolean selectable) {
        this.selectable = selectable;
        changed();
        return this;
    }

    @Override
    public int badge() {
        return this.badge;
    }

    @Override
    public NavigationItem setBadge(final int count) {
        // Zero is accepted and is the initial value.
        if (count < 0) {
            throw new IllegalArgumentException("A badge count cannot be negative: " + count);
        }
        this.badge = count;
        changed();
        return this;
    }

    @Override
    public NavigationItem setPage(final Function<ComponentFactory, ? extends Component<?>> page) {
        this.page = page;
        // The new page (or the absence of one) replaces whatever is kept.
        final NavigationViewImpl view = view();
        // When attached, the view decides what happens to the kept page. Otherwise the kept page
        // is discarded so a stale page is not reused.
        if (view != null) {
            view.pageChanged(this);
        } else {
            this.keptPage = null;
        }
        return this;
    }

    Function<ComponentFactory, ? extends Component<?>> page() {
        return this.page;
    }

    /**
     * The page kept alive for this item, or {@code null}.
     */
    Component<?> keptPage() {
        return this.keptPage;
    }

    void setKeptPage(final Component<?> page) {
        this.keptPage = page;
    }

    @Override
    public List<NavigationItem> items() {
        // The copy means callers cannot change the tree without going through addItem and
        // removeItem.
        return List.copyOf(this.children);
    }

    /**
     * The live child list, for render code.
     */
    List<NavigationItemImpl> children() {
        return this.children;
    }

    @Override
    public NavigationItem addItem(final NavigationItem child) {
        if (!(child instanceof NavigationItemImpl impl)) {
            throw new IllegalArgumentException(child + " is not a Strata navigation item");
        }
        // The parent chain must be checked before linking, because adding a node under its own descendant would make the ownership graph cyclic.
        for (Object at = this; at instanceof NavigationItemImpl item; at = item.owner()) {
            if (item == impl) {
                throw new IllegalArgumentException("Adding " + child + " to " + this + " would create a cycle");
            }
        }
        impl.setOwner(this);
        this.children.add(impl);
        final NavigationViewImpl view = view();
        if (view != null) {
            view.structureChanged();
        }
        return this;
    }

    @Override
    public NavigationItem removeItem(final NavigationItem child) {
        // Unlike addItem, a foreign entry or a child that is not in the list is ignored silently.
        if (!(child instanceof NavigationItemImpl impl) || !this.children.remove(impl)) {
            return this;
        }
        final NavigationViewImpl view = view();
        // The detached child's owner is cleared before the view handles the removed subtree.
        impl.setOwner(null);
        if (view != null) {
            view.entryRemoved(impl);
        } else {
            // Not mounted, so no view handles the removal; the kept pages are dropped here.
            impl.discardPages();
        }
        return this;
    }

    /**
     * Drops kept pages for this item and every descendant.
     */
    void discardPages() {
        this.keptPage = null;
        // Recursion depth equals the subtree depth. It terminates because addItem refuses cycles.
        for (final NavigationItemImpl child : this.children) {
            child.discardPages();
        }
    }

    @Override
    public boolean isExpanded() {
        return this.expanded;
    }

    @Override
    public NavigationItem setExpanded(final boolean expanded) {
        // Nothing is reported when the state is unchanged, so the view is notified only of real
        // toggles.
        if (this.expanded != expanded) {
            this.expanded = expanded;
            final NavigationViewImpl view = view();
            if (view != null) {
                view.itemExpanded(this, expanded);
            }
        }
        return this;
    }

    @Override
    NavigationEntry asEntry() {
        return this;
    }

    @Override
    public String toString() {
        // Uses the plain form of the label, which the constructor and setText guarantee is not
        // null.
        return "NavigationItem[" + this.text.plain() + "]";
    }
}
