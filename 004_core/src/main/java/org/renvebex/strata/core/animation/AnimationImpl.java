package org.renvebex.strata.core.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.DoubleConsumer;

import org.renvebex.strata.api.animation.Animation;
import org.renvebex.strata.api.animation.Easing;
import org.renvebex.strata.api.event.cause.CauseFrame;
import org.renvebex.strata.api.event.cause.CauseKeys;
import org.renvebex.strata.api.event.cause.Origin;
import org.renvebex.strata.core.state.Binding;

/** One anchored, cancellable run: its bounds, easing, and step; owns finish, termination actions and deferred writes. */
final class AnimationImpl implements Animation, Binding.Deferral {

    private final AnimatorImpl owner;

    /** The clock value it started at. */
    private final long start;
    /** The duration in nanoseconds; it completes once this much time is gone, or when it is finished. */
    private final long duration;
    private final Easing easing;
    /** The work it drives: receives the eased fraction. */
    private final DoubleConsumer step;
    /** What it drives, for supersession, and its name, for the diagnostic - a bare `run` drives neither, so two of them never supersede. */
    private final Object target;
    private final String keyName;

    private boolean running;
    private boolean finished;
    private List<Runnable> finishedActions;
    /** Bindings whose write-back is held until this run ends, in arrival order; null until one is deferred. */
    private List<Binding<?>> deferred;

    AnimationImpl(final AnimatorImpl owner, final long start, final long duration,
                  final Easing easing, final DoubleConsumer step, final Object target, final String keyName) {
        this.owner = owner;
        this.start = start;
        this.duration = duration;
        this.easing = easing;
        this.step = step;
        this.target = target;
        this.keyName = keyName;
        this.running = true;
    }

    long start() {
        return this.start;
    }

    Object target() {
        return this.target;
    }

    String keyName() {
        return this.keyName;
    }

    /** One tick's write - the eased position, or completion when {@code now} is past the end or the duration is not positive. */
    void stepAt(final long now) {
        // Elapsed nanoseconds since the anchor: with a 200 ms run started at 1_000_000_000, a tick
        // at 1_100_000_000 gives 100_000_000 gone, so t is 0.5.
        final var gone = now - this.start;
        // A zero-length run completes on its first tick, with no division by a zero duration.
        if (this.duration <= 0 || gone >= this.duration) {
            complete();
            return;
        }
        // Clamped at zero in case a tick lands before the start.
        final var t = Math.max(0f, (float) ((double) gone / this.duration));
        write(this.easing.apply(t), false);
    }

    /** Writes one step in a cause frame with this run as cause and code origin, tagged {@link Binding#IN_MOTION} unless it is the last. */
    private void write(final double fraction, final boolean last) {
        try (CauseFrame frame = this.owner.causes().pushFrame()
            .push(this)
            .put(CauseKeys.ORIGIN, Origin.CODE)) {
            // The last write carries no in-motion tag, so listeners can tell it is the settled
            // value.
            if (!last) frame.put(Binding.IN_MOTION, this);
            this.step.accept(fraction);
        }
    }

    /** Drops off the run list, takes its exact final value, and resolves what awaits it. */
    private void complete() {
        // Marked not running and taken off the list before the final write, so a write that starts
        // or stops runs sees this one as ended.
        this.running = false;
        this.owner.ended(this);
        try {
            write(1d, true);
        } finally {
            this.finished = true;
            writeBack();
        }
        // The actions list is detached before it runs, so an action that adds another cannot grow
        // the list being looped over.
        final var actions = this.finishedActions;
        this.finishedActions = null;
        if (actions != null) for (final var action : actions) action.run();
    }

    /** Flushes the write-backs this run held, whether it completed or was unsubscribed. */
    private void writeBack() {
        final var bindings = this.deferred;
        this.deferred = null;
        if (bindings == null) return;
        for (final var binding : bindings) binding.writeBack();
    }

    @Override
    public void defer(final Binding<?> binding) {
        if (this.deferred == null) this.deferred = new ArrayList<>(1);
        // Compared by identity, so one binding is written back at most once per run.
        for (final var held : this.deferred) if (held == binding) return;
        this.deferred.add(binding);
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    public Animation finish() {
        this.owner.uiThread().checkCurrent();
        if (this.running) complete();
        return this;
    }

    @Override
    public Animation onFinished(final Runnable action) {
        Objects.requireNonNull(action, "action");
        this.owner.uiThread().checkCurrent();
        // A late listener on a finished run runs at once; on an unsubscribed run it is silently
        // dropped.
        if (this.finished) {
            action.run();
        } else if (this.running) {
            if (this.finishedActions == null) this.finishedActions = new ArrayList<>(1);
            this.finishedActions.add(action);
        }
        return this;
    }

    public void unsubscribe() {
        // A second unsubscribe, or one after completion, does nothing and skips the thread check.
        if (!this.running) return;
        this.owner.uiThread().checkCurrent();
        this.running = false;
        // Stopping drops the finish actions but still flushes the held write-backs.
        this.finishedActions = null;
        this.owner.ended(this);
        writeBack();
    }

    @Override
    public String toString() {
        return "Animation[" + (this.keyName != null ? this.keyName : "run") + ", " + (this.duration / 1_000_000L) + " ms]";
    }
}
