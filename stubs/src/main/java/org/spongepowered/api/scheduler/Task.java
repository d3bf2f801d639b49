// Stand-in for Sponge's Task (not the real API): only the members the project calls.
package org.spongepowered.api.scheduler;

import java.time.Duration;
import java.util.Objects;

import org.spongepowered.plugin.PluginContainer;

/** Work for a scheduler: run after a delay, then every interval (a zero interval runs it once). */
public final class Task {
    private final PluginContainer plugin;
    private final Duration delay;
    private final Duration interval;
    private final Runnable work;

    private Task(final Builder builder) {
        this.plugin = Objects.requireNonNull(builder.plugin, "plugin");
        this.delay = builder.delay;
        this.interval = builder.interval;
        this.work = Objects.requireNonNull(builder.work, "execute");
    }

    /**
     * Makes the builder directly, so it works with no game running, unlike Sponge, which takes it
     * from the running game's builder provider.
     */
    public static Builder builder() {
        return new Builder();
    }

    public PluginContainer plugin() {
        return this.plugin;
    }

    public Duration delay() {
        return this.delay;
    }

    public Duration interval() {
        return this.interval;
    }

    Runnable work() {
        return this.work;
    }

    public static final class Builder {
        private PluginContainer plugin;
        private Duration delay = Duration.ZERO;
        private Duration interval = Duration.ZERO;
        private Runnable work;

        private Builder() {
        }

        public Builder plugin(final PluginContainer plugin) {
            this.plugin = plugin;
            return this;
        }

        public Builder delay(final Duration delay) {
            this.delay = delay;
            return this;
        }

        public Builder interval(final Duration interval) {
            this.interval = interval;
            return this;
        }

        public Builder execute(final Runnable work) {
            this.work = work;
            return this;
        }

        public Task build() {
            return new Task(this);
        }
    }
}
