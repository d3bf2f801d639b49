/*
 * Pointer snapshot event with its position, modifiers, pointer id and pressure.
 */
package org.renvebex.strata.api.event.input;

import org.renvebex.strata.api.event.SnapshotEvent;
import org.renvebex.strata.api.input.Modifiers;

public interface PointerEvent extends SnapshotEvent {

    float x();

    float y();

    /**
     * Subtracts current().bounds().x() from x(). For example, x 150 with bounds starting at 100
     * gives 50; localY works the same way.
     */
    default float localX() {
        return this.x() - this.current().bounds().x();
    }

    default float localY() {
        return this.y() - this.current().bounds().y();
    }

    Modifiers modifiers();

    int pointerId();

    float pressure();
}
