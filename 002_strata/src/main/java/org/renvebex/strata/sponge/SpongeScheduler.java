package org.renvebex.strata.sponge;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.spi.Scheduler;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.scheduler.ScheduledTask;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.plugin.PluginContainer;

/**
 * Runs tasks through the host Sponge platform.
 *
 * <p>Tasks which are scheduled while no Sponge client or Strata plugin is available
 * fall back to the given scheduler.</p>
 *
 */
public final class SpongeScheduler implements Scheduler {

    /**
     * The identifier of the Strata plugin in the host Sponge platform.
     */
    public static final String PLUGIN_ID = "strata";

    private final Scheduler fallback;
    private final Supplier<Optional<PluginContainer>> plugin;

    /**
     * Mirrors the current Sponge client, running tasks on the given scheduler
     * while no Sponge client is available.
     *
     * @param fallback the scheduler to run tasks on without a Sponge client
     */
    public SpongeScheduler(final Scheduler fallback) {
        this(fallback, () -> Sponge.isClientAvailable() ?
            Sponge.pluginManager().plugin(PLUGIN_ID) : Optional.empty());
    }

    SpongeScheduler(final Scheduler fallback, final Supplier<Optional<PluginContainer>> plugin) {
        this.fallback = Objects.requireNonNull(fallback, "fallback");
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public Subscription every(final long millis, final Runnable task) {
        Objects.requireNonNull(task, "task");
        // Zero or negative intervals are rejected before the fallback is chosen, so both paths
        // share this rule.
        if (millis <= 0) {
            throw new IllegalArgumentException("A task's interval must be above 0 ms: " + millis);
        }

        final Optional<PluginContainer> plugin = this.plugin.get();
        // The plugin is looked up per call, so each task goes to Sponge or the fallback depending
        // on availability when it is scheduled.
        if (plugin.isEmpty()) {
            return this.fallback.every(millis, task);
        }

        final SpongeTask scheduled = new SpongeTask(task);
        // The same duration serves as the initial delay, so the first run happens one interval
        // after submission, not immediately.
        final Duration interval = Duration.ofMillis(millis);
        // The handle is assigned after construction but before returning, so unsubscribe always
        // finds it set.
        scheduled.scheduled = Sponge.client().scheduler().submit(Task.builder()
            .plugin(plugin.get())
            .delay(interval)
            .interval(interval)
            .execute(scheduled::run)
            .build());
        return scheduled;
    }

    private static final class SpongeTask implements Subscription {

        private final Runnable task;

        private ScheduledTask scheduled;
        private boolean closed;

        SpongeTask(final Runnable task) {
            this.task = task;
        }

        void run() {
            // The closed check skips a run that was already queued when unsubscribe cancelled the
            // task.
            if (!this.closed) {
                this.task.run();
            }
        }

        @Override
        public void unsubscribe() {
            if (this.closed) {
                return;
            }
            this.closed = true;
            // Cancellation runs once, guarded by the closed flag.
            this.scheduled.cancel();
        }
    }
}
