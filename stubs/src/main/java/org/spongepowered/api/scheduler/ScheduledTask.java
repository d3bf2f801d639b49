// Stand-in for Sponge's ScheduledTask (not the real API): only the members the project calls.
package org.spongepowered.api.scheduler;

/** A task handed to a scheduler. */
public final class ScheduledTask {
    private final Task task;
    private boolean cancelled;
    long due;

    ScheduledTask(final Task task, final long due) {
        this.task = task;
        this.due = due;
    }

    public Task task() {
        return this.task;
    }

    /** Stops further runs; returns whether it was still scheduled. */
    public boolean cancel() {
        final boolean was = !this.cancelled;
        this.cancelled = true;
        return was;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }
}
