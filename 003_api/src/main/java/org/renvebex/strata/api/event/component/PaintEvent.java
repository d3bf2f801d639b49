/*
 * Paint event carrying a painter and the component's bounds. The nested Pre variant is also
 * Cancelable, so a handler can cancel it.
 */
package org.renvebex.strata.api.event.component;

import org.renvebex.strata.api.event.Cancelable;
import org.renvebex.strata.api.event.Event;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;

/**
 * Represents a paint operation for the current component.
 */
public interface PaintEvent extends Event {

    Painter painter();

    Rect bounds();

    interface Pre extends PaintEvent, Cancelable {}
}
