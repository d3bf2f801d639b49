package org.renvebex.strata.core.control;

import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.overlay.Overlay;

/**
 * One popup's session as a control's primitive: the overlay's CLOSED event ends the session
 * however it closes, detaches the presentation through the supplied cleanup, returns focus to the
 * given component if it is still attached and focusable, then reports the close and tells the
 * optional holder.
 */
public final class PopupSession {

    private final Runnable cleanup;

    private final Runnable reportClosed;

    private Overlay overlay;

    private Component<?> returnFocus;

    private CorePopup.Holder holder;

    public PopupSession(Runnable cleanup, Runnable reportClosed) {
        this.cleanup = Objects.requireNonNull(cleanup, "cleanup");
        this.reportClosed = Objects.requireNonNull(reportClosed, "reportClosed");
    }

    /** Starts the session on the overlay; {@code returnFocus} is handed focus back on close. */
    public void start(Overlay overlay, Component<?> returnFocus) {
        this.overlay = Objects.requireNonNull(overlay, "overlay");
        this.returnFocus = returnFocus;
        // Every close path, including those not made through close(), goes through closed().
        overlay.onEvent(Overlay.CLOSED, event -> closed());
    }

    public Overlay overlay() {
        return this.overlay;
    }

    public boolean isOpen() {
        return this.overlay != null && this.overlay.isOpen();
    }

    /** Closes the open overlay, if any. */
    public void close() {
        if (this.overlay != null) {
            this.overlay.close();
        }
    }

    public CorePopup.Holder holder() {
        return this.holder;
    }

    public void setHolder(CorePopup.Holder holder) {
        this.holder = holder;
    }

    private void closed() {
        // Cleared first so isOpen and close see the session as ended during the callbacks below.
        this.overlay = null;
        this.cleanup.run();
        if (this.returnFocus != null) {
            Component<?> focus = this.returnFocus;
            // Cleared before requesting focus so a re-entrant close cannot return focus twice.
            this.returnFocus = null;
            // Focus goes back only to a component still in the tree that can take it.
            if (focus.isAttached() && focus instanceof Focusable<?> focusable) {
                focusable.requestFocus();
            }
        }
        // The owner's report runs before the holder is told.
        this.reportClosed.run();
        if (this.holder != null) {
            this.holder.popupClosed();
        }
    }
}
