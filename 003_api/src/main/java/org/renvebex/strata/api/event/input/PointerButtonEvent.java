/*
 * Pointer event that adds the mouse button and the click count.
 */
package org.renvebex.strata.api.event.input;

import org.renvebex.strata.api.input.MouseButton;

public interface PointerButtonEvent extends PointerEvent {

    MouseButton button();

    int clicks();
}
