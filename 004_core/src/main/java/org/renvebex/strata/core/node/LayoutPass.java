/*
 * Looks up each component's node through the factory and forwards measure, minimum size, baseline
 * and arrange to it. It passes itself as the context, so nested children are laid out through the
 * same pass and text metrics. measure returns the node's outer size right after measuring, whereas
 * outerSize only reads the size left by an earlier measure.
 */
package org.renvebex.strata.core.node;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.TextMetrics;

/**
 * {@link MeasureContext} and {@link ArrangeContext} handed to peers during a measure or arrange pass. Every call is routed
 * through the child's node, so peers never see nodes directly.
 */
public final class LayoutPass implements MeasureContext, ArrangeContext {

    private final ComponentFactoryImpl ui;
    private final TextMetrics text;

    public LayoutPass(final ComponentFactoryImpl ui, final TextMetrics text) {
        this.ui = ui;
        this.text = text;
    }

    @Override
    public TextMetrics text() {
        return this.text;
    }

    @Override
    public Size measure(final Component<?> child, final float availableWidth, final float availableHeight) {
        final Node node = this.ui.nodeOf(child);
        node.measure(this, availableWidth, availableHeight);
        // Reads the outer size after measure, so the result reflects this measurement.
        return new Size(node.outerWidth(), node.outerHeight());
    }

    @Override
    public Size outerSize(final Component<?> child) {
        // Does not measure; the result is whatever the node holds from its last measure.
        final Node node = this.ui.nodeOf(child);
        return new Size(node.outerWidth(), node.outerHeight());
    }

    @Override
    public Size minimumSize(final Component<?> child) {
        return this.ui.nodeOf(child).minimumSize(this);
    }

    @Override
    public float baseline(final Component<?> child) {
        return this.ui.nodeOf(child).baseline();
    }

    @Override
    public void arrange(final Component<?> child, final Rect slot) {
        this.ui.nodeOf(child).arrange(this, slot);
    }
}
