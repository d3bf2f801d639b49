// Stand-in for Sponge's Scheduler (not the real API): only the members the project calls.
package org.spongepowered.api.scheduler;

import java.util.ArrayList;
import java.util.List;

/** Runs submitted tasks as it is ticked; each {@link #tick()} is 50 ms. */
public final class Scheduler {
    public static final long TICK_MILLIS = 50L;

    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long now;

    public ScheduledTask submit(final Task task) {
        final ScheduledTask scheduled = new ScheduledTask(task, this.now + task.delay().toMillis());
        this.tasks.add(scheduled);
        return scheduled;
    }

    /** Moves time on one tick and runs the tasks that fell due. */
    public void tick() {
        this.now += TICK_MILLIS;
        for (final ScheduledTask task : List.copyOf(this.tasks)) {
            if (task.isCancelled()) {
                this.tasks.remove(task);
            } else if (task.due <= this.now) {
                final long interval = task.task().interval().toMillis();
                if (interval > 0) {
                    task.due = this.now + interval;
                } else {
                    this.tasks.remove(task);
                }
                task.task().work().run();
            }
        }
    }
}
