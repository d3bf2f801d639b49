/*
 * Stacks every child over the same content box, so the panel is as large as its largest child on
 * each axis. Measuring passes the space left after padding to each child and takes the widest and
 * tallest results independently. Arranging hands every child the whole content box.
 */
package org.renvebex.strata.core.layout;

import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.AnchorPanel;
import org.renvebex.strata.core.node.BuiltInContainer;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

public final class AnchorPanelImpl extends BuiltInContainer<AnchorPanel> implements AnchorPanel {

    public AnchorPanelImpl(ComponentFactoryImpl ui) {
        super(ui);
    }

    @Override
    protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
        var padding = padding();
        // Padding is removed before children are measured, so they are offered only the inner
        // space.
        var innerWidth = availableWidth - padding.horizontal();
        var innerHeight = availableHeight - padding.vertical();
        var width = 0f;
        var height = 0f;
        for (var child : children()) {
            var outer = context.measure(child, innerWidth, innerHeight);
            // Width and height are maximised separately; children of 100×20 and 40×60 give 100×60
            // before padding.
            width = Math.max(width, outer.width());
            height = Math.max(height, outer.height());
        }
        return new Size(width + padding.horizontal(), height + padding.vertical());
    }

    @Override
    protected Size measureMinimum(MeasureContext context) {
        var width = 0f;
        var height = 0f;
        for (var child : children()) {
            var minimum = context.minimumSize(child);
            width = Math.max(width, minimum.width());
            height = Math.max(height, minimum.height());
        }
        var padding = padding();
        return new Size(width + padding.horizontal(), height + padding.vertical());
    }

    @Override
    protected void arrange(ArrangeContext context, Rect bounds) {
        var content = contentBox();
        for (var child : children()) {
            // Every child receives the full content box, whatever size it measured.
            context.arrange(child, content);
        }
    }
}
