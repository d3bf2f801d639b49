/*
 * Pointer event that adds horizontal and vertical scroll amounts and the scroll kind.
 */
package org.renvebex.strata.api.event.input;

import org.renvebex.strata.api.input.ScrollKind;

public interface ScrollEvent extends PointerEvent {

    float scrollX();

    float scrollY();

    ScrollKind kind();
}
