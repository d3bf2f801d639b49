/*
 * Holds the inputs and result of measuring one component: the measure context, the available
 * space, and a proposed width and height that handlers may overwrite. The same instance is
 * re-armed with begin before each measurement and then dispatched again.
 */
package org.renvebex.strata.core.event;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.component.MeasureEvent;
import org.renvebex.strata.api.extension.MeasureContext;

/**
 * The {@link MeasureEvent} of a single node's layout, reused across its measurements.
 */
public final class MeasureEventImpl extends EventImpl implements MeasureEvent {

    private MeasureContext context;

    private float availableWidth;

    private float availableHeight;

    private float width;

    private float height;

    public MeasureEventImpl(Component<?> target) {
        super(target);
    }

    /**
     * Re-arms the event for a fresh measurement of the target.
     */
    public MeasureEventImpl begin(MeasureContext context, float availableWidth, float availableHeight, float width, float height) {
        // Clears the cancellation, stopped propagation, snapshots and current node left by the
        // previous dispatch before the new values are set.
        reset();

        this.context = context;
        this.availableWidth = availableWidth;
        this.availableHeight = availableHeight;
        // Width and height keep these values unless a handler sets them, and begin does not pass
        // them through the finite check.
        this.width = width;
        this.height = height;

        return this;
    }

    public MeasureContext context() {
        return this.context;
    }

    public float availableWidth() {
        return this.availableWidth;
    }

    public float availableHeight() {
        return this.availableHeight;
    }

    public float width() {
        return this.width;
    }

    public float height() {
        return this.height;
    }

    public void setWidth(float width) {
        // Example: -3 becomes 0 and 12.5 stays 12.5; NaN or an infinity throws before Math.max,
        // which would otherwise pass NaN through.
        this.width = Math.max(0, finite(width, "width"));
    }

    public void setHeight(float height) {
        this.height = Math.max(0, finite(height, "height"));
    }

    /** Rejects {@code NaN} and infinities. */
    private static float finite(float length, String name) {
        if (!Float.isFinite(length)) {
            throw new IllegalArgumentException("A measured " + name + " must be finite: " + length);
        }

        return length;
    }
}
