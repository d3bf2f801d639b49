package org.renvebex.strata.core.control;

import org.renvebex.strata.core.node.Node;

/**
 * The shared soundness check for tree attachment: a node may be added only when it is detached,
 * not a host content root, and not an ancestor of its new parent.
 */
public final class Adoption {

    private Adoption() {
    }

    /**
     * Requires that {@code child} may be added to {@code parent}.
     *
     * @throws IllegalArgumentException when the child is attached, is a host content root, or the
     *     addition would create a cycle
     */
    public static void require(Node parent, Node child) {
        // Checked first, since an attached child would otherwise be reported as a cycle or host
        // root.
        if (child.parentNode() != null) {
            throw new IllegalArgumentException(child.facade() + " already belongs to " + child.parentNode().facade());
        }
        if (child.root() != null) {
            throw new IllegalArgumentException(child.facade() + " is the content of a host and cannot be added");
        }
        // Walks from the parent to the top; finding the child means it is the parent or one of its
        // ancestors, including child == parent.
        for (Node node = parent; node != null; node = node.parentNode()) {
            if (node == child) {
                throw new IllegalArgumentException(
                        "Adding " + child.facade() + " to " + parent.facade() + " would create a cycle");
            }
        }
    }
}
