/*
 * Describes a drag of one mouse button: its anchor point, click count and the offsets given to it.
 * It lets a handler start at most one transfer from it. The dispatching code first opens the event
 * with allowTransfer. A handler then calls startTransfer, which checks its arguments, closes the
 * event to any later start and records a TransferRequest. That code reads the request back with
 * transferRequest once dispatch is done.
 */
package org.renvebex.strata.core.event;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.transfer.DropEffect;
import org.renvebex.strata.api.transfer.Transfer;

/**
 * A {@link DragEvent}, which, once allowed, may also start a transfer.
 */
public final class DragEventImpl extends PointerEventImpl implements DragEvent {

    private final MouseButton button;

    private final int clicks;

    /** Where the gesture was anchored. */
    private final float startX;

    private final float startY;

    private final float deltaX;

    private final float deltaY;

    /** Whether a transfer may still be started from this event. */
    private boolean transferOpen;

    /**
     * Set only by a successful start; whether it is null lets start tell an event already used
     * from one that was never opened.
     */
    private TransferRequest request;

    public DragEventImpl(Component<?> target, float x, float y, Modifiers modifiers, MouseButton button, int clicks, float startX, float startY,
                         float deltaX, float deltaY) {
        super(target, x, y, modifiers);

        this.button = button;
        this.clicks = clicks;
        this.startX = startX;
        this.startY = startY;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    @Override
    public MouseButton button() {
        return this.button;
    }

    @Override
    public int clicks() {
        return this.clicks;
    }

    @Override
    public float startX() {
        return this.startX;
    }

    @Override
    public float startY() {
        return this.startY;
    }

    public float deltaX() {
        return this.deltaX;
    }

    public float deltaY() {
        return this.deltaY;
    }

    /**
     * Opens the event for starting one transfer.
     */
    public DragEventImpl allowTransfer() {
        // Without this call every startTransfer throws, since the flag starts out false.
        this.transferOpen = true;

        return this;
    }

    @Override
    public void startTransfer(Transfer transfer, Set<DropEffect> allowed) {
        this.start(transfer, allowed, null);
    }

    @Override
    public void startTransfer(Transfer transfer, Set<DropEffect> allowed, Function<ComponentFactory, ? extends Component<?>> image) {
        this.start(transfer, allowed, Objects.requireNonNull(image, "image"));
    }

    /**
     * Both public overloads end here; only the overload taking an image passes a non-null one, so
     * the plain overload records a null image.
     */
    private void start(Transfer transfer, Set<DropEffect> allowed, Function<ComponentFactory, ? extends Component<?>> image) {
        Objects.requireNonNull(transfer, "transfer");
        Objects.requireNonNull(allowed, "allowed");

        // Example: after one successful start the flag is false and request is set, so a second
        // call throws the "already carries" message; on an event never opened request is still
        // null, which gives the other message.
        if (!this.transferOpen) {
            throw new IllegalStateException((this.request != null)
                    ? "This drag already carries a transfer"
                    : "A transfer starts only from a drag start event, while no other drag carries one");
        }

        if (transfer.isEmpty()) {
            throw new IllegalArgumentException("A drag cannot carry an empty transfer");
        }

        if (allowed.isEmpty()) {
            throw new IllegalArgumentException("A drag must allow at least one drop effect");
        }

        // The emptiness check above must come first, since EnumSet.copyOf throws on an empty
        // collection that is not an EnumSet; the source is the component the event is at while the
        // handler runs, not necessarily the target.
        this.transferOpen = false;
        this.request = new TransferRequest(this.current(), transfer, Collections.unmodifiableSet(EnumSet.copyOf(allowed)), image);

        consume();
    }

    /** The transfer a start asked for, or {@code null} when it did not start one. Read when the start has dispatched. */
    public TransferRequest transferRequest() {
        return this.request;
    }

    /** What a start asked to carry away. */
    public record TransferRequest (Component<?> source, Transfer transfer, Set<DropEffect> allowed, Function<ComponentFactory, ? extends Component<?>> image) {
    }

}
