package org.renvebex.strata.core.control.pane;

import org.renvebex.strata.api.control.pane.NavigationEntry;

/**
 * The backing of a node in a navigation tree, whether an {@link NavigationItemImpl item},
 * a {@link NavigationHeaderImpl header} or a {@link NavigationSeparatorImpl separator}.
 */
public sealed abstract class NavigationEntryImpl
        permits NavigationItemImpl, NavigationHeaderImpl, NavigationSeparatorImpl {

    /**
     * Either a navigation view or an owning item; null while detached.
     */
    private Object owner;

    NavigationEntryImpl() {
    }

    abstract NavigationEntry asEntry();

    final Object owner() {
        return this.owner;
    }

    /**
     * An entry may be given to only one owner at a time; it must be released with null before
     * another owner can take it.
     */
    final void setOwner(final Object owner) {
        if (owner != null && this.owner != null) {
            throw new IllegalArgumentException(this + " already belongs to a navigation view or item");
        }
        this.owner = owner;
    }

    /** The view this entry ultimately belongs to, found up through its owning items. */
    final NavigationViewImpl view() {
        Object at = this.owner;
        // Walks up nested items until reaching something that is not an item.
        while (at instanceof NavigationItemImpl item) {
            at = item.owner();
        }
        // Null when the chain ends unattached, so changes to a detached entry are not reported.
        return at instanceof NavigationViewImpl view ? view : null;
    }

    final void changed() {
        final NavigationViewImpl view = view();
        if (view != null) {
            view.entryChanged(this);
        }
    }
}
