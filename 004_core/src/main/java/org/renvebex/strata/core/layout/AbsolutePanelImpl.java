/*
 * Places each child at a fixed offset from the container's content box, stored per child in an
 * identity map. The add and move methods write the offsets, removal drops them, and measure,
 * minimum measure and arrange read them back. A child with no stored offset sits at the origin.
 */
package org.renvebex.strata.core.layout;

import java.util.IdentityHashMap;
import java.util.Map;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.AbsolutePanel;
import org.renvebex.strata.core.node.BuiltInContainer;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

public final class AbsolutePanelImpl extends BuiltInContainer<AbsolutePanel> implements AbsolutePanel {

    private static final Position ORIGIN = new Position(0f, 0f);

    /**
     * Keyed by identity, so two children that compare equal still keep separate offsets.
     */
    private final Map<Component<?>, Position> positions = new IdentityHashMap<>();

    public AbsolutePanelImpl(ComponentFactoryImpl ui) {
        super(ui);
    }

    @Override
    public AbsolutePanel add(Component<?> child, float x, float y) {
        add(child);
        positions.put(child, new Position(x, y));
        return this;
    }

    @Override
    public AbsolutePanel move(Component<?> child, float x, float y) {
        // Offsets are kept only for current children, so moving one that is not in the panel
        // changes nothing.
        if (children().contains(child)) {
            positions.put(child, new Position(x, y));
            // Forces a new layout pass so the changed offset takes effect.
            invalidateLayout();
        }
        return this;
    }

    @Override
    protected void onChildRemoved(Component<?> child) {
        // Drops the offset along with the child so the map never holds removed components.
        positions.remove(child);
    }

    @Override
    protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
        var width = 0f;
        var height = 0f;
        for (var child : children()) {
            // Children are measured with unbounded space, so each reports its natural size
            // regardless of the panel's space.
            var outer = context.measure(child, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
            var position = positions.getOrDefault(child, ORIGIN);
            // The extent is the farthest right and bottom edge; a 30×20 child at (10, 5) needs
            // 40×25 before padding.
            width = Math.max(width, position.x + outer.width());
            height = Math.max(height, position.y + outer.height());
        }
        var padding = padding();
        return new Size(width + padding.horizontal(), height + padding.vertical());
    }

    @Override
    protected Size measureMinimum(MeasureContext context) {
        var width = 0f;
        var height = 0f;
        for (var child : children()) {
            // Hidden children are left out of the minimum size.
            if (!child.isVisible()) {
                continue;
            }
            var minimum = context.minimumSize(child);
            var position = positions.getOrDefault(child, ORIGIN);
            width = Math.max(width, position.x + minimum.width());
            height = Math.max(height, position.y + minimum.height());
        }
        var padding = padding();
        return new Size(width + padding.horizontal(), height + padding.vertical());
    }

    @Override
    protected void arrange(ArrangeContext context, Rect bounds) {
        var content = contentBox();
        for (var child : children()) {
            var position = positions.getOrDefault(child, ORIGIN);
            var outer = context.outerSize(child);
            // Each child keeps its measured outer size and is offset from the content box's
            // top-left, not from the bounds.
            context.arrange(child, new Rect(content.x() + position.x, content.y() + position.y, outer.width(), outer.height()));
        }
    }

    private record Position(float x, float y) {
    }
}
