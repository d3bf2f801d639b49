package org.renvebex.strata.core.event;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.component.PaintEvent;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;

/**
 * A {@link PaintEvent}, reused across the paints of its target.
 */
public final class PaintEventImpl extends EventImpl implements PaintEvent.Pre {

    private Painter painter;

    private Rect bounds;

    public PaintEventImpl(Component<?> target) {
        super(target);
    }

    /**
     * Re-arms the event for a new paint of the target.
     */
    public PaintEventImpl begin(Painter painter, Rect bounds) {
        // Re-arms the shared instance, clearing cancellation, the stopped propagation and
        // snapshots from the previous paint.
        reset();

        // The painter and bounds are used as passed, without checks; they belong to this paint
        // only.
        this.painter = painter;
        this.bounds = bounds;

        return this;
    }

    public Painter painter() {
        return this.painter;
    }

    public Rect bounds() {
        return this.bounds;
    }
}
