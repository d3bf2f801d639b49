package org.renvebex.strata.core.node;

import org.renvebex.strata.api.component.Component;

/**
 * Implemented by containers that should focus a child instead of themselves when they gain focus.
 */
public interface InitialFocus {

    /**
     * The child to focus instead of this container.
     */
    Component<?> initialFocus();
}
