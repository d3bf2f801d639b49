package org.renvebex.strata.core.control;

import org.renvebex.strata.api.geometry.Rect;

/**
 * A core surface that hosts a popup: the session methods owners call to open it, plus the
 * reporting seam back to the owner.
 */
public interface CorePopup {

    /** Whether a popup may open now; owners treat false as a silent no-op. */
    boolean canOpen();

    /** The owner reporting the open and its eventual close; null when there is none. */
    Holder holder();

    /** Sets the owner that is told when the popup closes. */
    void setHolder(Holder holder);

    /** Opens the popup below {@code anchor}; {@code fromKeyboard} tells whether a key opened it. */
    void openBelow(Rect anchor, boolean fromKeyboard);

    /** The owner-side reporting seam for closes. */
    interface Holder {

        /**
         * Called after the popup has fully closed, once per close.
         */
        void popupClosed();
    }
}
