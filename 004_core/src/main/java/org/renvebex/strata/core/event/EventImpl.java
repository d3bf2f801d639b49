package org.renvebex.strata.core.event;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.ComponentSnapshot;
import org.renvebex.strata.api.event.Event;
import org.renvebex.strata.api.event.cause.Cause;
import org.renvebex.strata.api.event.cause.CauseStack;
import org.renvebex.strata.api.event.cause.Origin;

/**
 * The base of every concrete {@link Event}.
 */
public abstract class EventImpl implements Event {

    private final Component<?> target;

    /**
     * Set by the router to each node's facade as the event moves up; it starts as the target.
     */
    private Component<?> current;

    private boolean cancelled;

    private boolean propagationStopped;

    /** Taken before dispatch: the target first, then each node along the way that has handlers. */
    private ComponentSnapshot[] snapshots;

    /** Given before dispatch; otherwise the thread's own stack. */
    private CauseStack causes;

    protected EventImpl(Component<?> target) {
        // The target is never null, so current starts out non-null too.
        this.target = Objects.requireNonNull(target, "target");
        this.current = target;
    }

    public final Component<?> target() {
        return this.target;
    }

    public final Component<?> current() {
        return this.current;
    }

    final void setCurrent(Component<?> current) {
        this.current = current;
    }

    public final Optional<ComponentSnapshot> snapshotOf(Component<?> component) {
        Objects.requireNonNull(component, "component");

        if (this.snapshots != null) {
            for (ComponentSnapshot snapshot : this.snapshots) {
                // Matched by identity. Returns empty when no snapshots were taken, or when this
                // component had no handlers.
                if (snapshot.component() == component) {
                    return Optional.of(snapshot);
                }
            }
        }

        return Optional.empty();
    }

    final void setSnapshots(ComponentSnapshot[] snapshots) {
        this.snapshots = snapshots;
    }

    public final void setCauses(CauseStack causes) {
        this.causes = causes;
    }

    /** The stack to read causes from while dispatching. */
    private CauseStack causes() {
        // The thread's stack applies only when no stack was set, such as when the router was
        // bypassed.
        return this.causes != null ? this.causes : CauseStackImpl.forThread();
    }

    public final Cause cause() {
        return this.causes().current();
    }

    public final Origin origin() {
        return this.causes().origin();
    }

    public final void cancel() {
        this.cancelled = true;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Re-arms the event for dispatch at its target, undoing a dispatch that ran before.
     */
    protected final void reset() {
        // The cause stack is kept across resets; only the dispatch state is cleared.
        this.current = this.target;
        this.cancelled = false;
        this.propagationStopped = false;
        this.snapshots = null;
    }

    public final void stopPropagation() {
        this.propagationStopped = true;
    }

    public final boolean isPropagationStopped() {
        return this.propagationStopped;
    }
}
