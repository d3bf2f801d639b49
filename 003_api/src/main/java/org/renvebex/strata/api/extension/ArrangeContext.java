/*
 * Declares what a container's arrangement step may use: shared text metrics, each item's outer and
 * minimum size, baseline and measured size for given width and height, and placing an item within
 * a rect.
 */
package org.renvebex.strata.api.extension;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.TextMetrics;

public interface ArrangeContext {
    TextMetrics text();
    Size outerSize(Component<?> item);
    Size minimumSize(Component<?> item);
    float baseline(Component<?> item);
    Size measure(Component<?> item, float width, float height);
    void arrange(Component<?> item, Rect bounds);
}
