/*
 * Character input snapshot event carrying one code point and the modifiers active with it.
 */
package org.renvebex.strata.api.event.input;

import org.renvebex.strata.api.event.SnapshotEvent;
import org.renvebex.strata.api.input.Modifiers;

public interface CharEvent extends SnapshotEvent {

    int codePoint();

    /**
     * Code points above 0xFFFF become a two-char surrogate pair; Character.toString(int) throws
     * IllegalArgumentException if codePoint() is not a valid code point.
     */
    default String text() {
        return Character.toString(this.codePoint());
    }

    Modifiers modifiers();
}
