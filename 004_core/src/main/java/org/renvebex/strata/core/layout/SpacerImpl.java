package org.renvebex.strata.core.layout;

import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.Spacer;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

/** The concrete {@link Spacer}: an invisible component that measures zero and fills its slot, for pushing or equalizing siblings. */
public final class SpacerImpl extends BuiltInComponent<Spacer> implements Spacer {
    public SpacerImpl(final ComponentFactoryImpl ui) {
        super(ui);
        // Filling its slot is what lets a zero-sized spacer absorb the free space.
        setAnchor(Anchor.FILL);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        return Size.ZERO;
    }
}
