/*
 * Refines opening with placement, either inside a rectangular region or at an x, y point.
 */
package org.renvebex.strata.api.control.attribute.popup;

import org.renvebex.strata.api.geometry.Rect;

public interface Popup<S extends Popup<S>> extends Openable<S> {

    S open(Rect region);

    S openAt(float x, float y);

    @Override
    S open();

    @Override
    S close();
}
