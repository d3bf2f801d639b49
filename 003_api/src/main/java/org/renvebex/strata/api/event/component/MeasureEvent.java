/*
 * Measurement event in which handlers read the available space and the current size, and set a new
 * size through setWidth and setHeight.
 */
package org.renvebex.strata.api.event.component;

import org.renvebex.strata.api.event.Event;
import org.renvebex.strata.api.extension.MeasureContext;

/**
 * Represents a measurement operation for the current component.
 */
public interface MeasureEvent extends Event {

    MeasureContext context();
    
    float availableWidth();

    float availableHeight();

    float width();

    float height();

    void setWidth(final float width);

    void setHeight(final float height);
}
