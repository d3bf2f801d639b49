package org.renvebex.strata.api.layout;

import org.renvebex.strata.api.component.Container;

/**
 * A container that anchors its children to its edges.
 */
public interface AnchorPanel extends Container<AnchorPanel> {

}
