package org.renvebex.strata.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.spi.Scheduler;

/**
 * A {@link Scheduler} run on Minecraft's client thread, so every task runs with the rest of the interface.
 *
 * <p>Minecraft's client tick drives it; intervals are rounded up to whole ticks.
 */
public final class MinecraftScheduler implements Scheduler {

    /** The milliseconds in one of Minecraft's ticks. */
    public static final long TICK_MILLIS = 50L;

    static final MinecraftScheduler INSTANCE = new MinecraftScheduler();

    private final List<Task> tasks = new ArrayList<>();
    private long ticks;

    MinecraftScheduler() {
    }

    @Override
    public Subscription every(final long millis, final Runnable task) {
        Objects.requireNonNull(task, "task");
        if (millis <= 0) {
            throw new IllegalArgumentException("A task's interval must be above 0 ms: " + millis);
        }
        // This is ceiling division into 50 ms ticks. For example, 1 ms and 50 ms give 1 tick, 51
        // ms gives 2 and 120 ms gives 3. The max keeps the interval at least one tick.
        final var interval = Math.max(1, (millis + TICK_MILLIS - 1) / TICK_MILLIS);
        // The first run falls a whole interval after the current tick, never on the tick the task
        // was registered.
        final var scheduled = new Task(interval, this.ticks + interval, task);
        this.tasks.add(scheduled);
        return scheduled;
    }

    /** Marks one of Minecraft's ticks spent and runs every task that has fallen due, once each. */
    void tick() {
        // The counter advances before due dates are checked, so an interval of 1 registered now
        // runs on the very next tick.
        this.ticks++;
        if (this.tasks.isEmpty()) {
            return;
        }
        // Iterating a copy lets a task subscribe or unsubscribe others while it runs. The closed
        // check skips tasks cancelled earlier in the same pass.
        for (final var task : List.copyOf(this.tasks)) {
            if (!task.closed && task.due <= this.ticks) {
                // The next due tick is set before running. If the task throws, the loop ends and
                // the tasks after it wait for a later tick.
                task.due = this.ticks + task.interval;
                task.task.run();
            }
        }
    }

    /** A repeating task, and the handle that cancels it. */
    private final class Task implements Subscription {

        private final long interval;
        private final Runnable task;
        private long due;
        private boolean closed;

        Task(final long interval, final long due, final Runnable task) {
            this.interval = interval;
            this.due = due;
            this.task = task;
        }

        @Override
        public void unsubscribe() {
            // The flag is needed as well as the removal because tick may be walking a copy that
            // still holds this task.
            this.closed = true;
            MinecraftScheduler.this.tasks.remove(this);
        }
    }
}
