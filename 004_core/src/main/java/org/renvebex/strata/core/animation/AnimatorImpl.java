package org.renvebex.strata.core.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;

import org.renvebex.strata.api.UiThread;
import org.renvebex.strata.api.animation.Animation;
import org.renvebex.strata.api.animation.Animator;
import org.renvebex.strata.api.animation.Easing;
import org.renvebex.strata.api.animation.Interpolator;
import org.renvebex.strata.api.event.cause.CauseStack;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.core.frame.FrameRequests;
import org.renvebex.strata.spi.Clock;

/** The default {@link Animator}: the live runs it owns, keyed by what they drive. */
public final class AnimatorImpl implements Animator {

    /** The clock the runs are timed against. */
    private final Supplier<Clock> clock;
    /** The cause stack a step's writes run in. */
    private final Supplier<CauseStack> causes;
    /** Asked for frames while runs are live, so the timer paces the motion. */
    private final FrameRequests frames;
    private final UiThread uiThread;

    /** The live runs, in start order - so a frame steps the same way every time. */
    private final List<AnimationImpl> running;
    /** The reusable snapshot a tick steps from, so a write that starts a run steps the *next* tick, never this one. */
    private final List<AnimationImpl> stepping;

    /** The animator of an owner: its clock and causes are read through suppliers each time they are used. */
    public AnimatorImpl(final Supplier<Clock> clock, final Supplier<CauseStack> causes, final FrameRequests frames, final UiThread uiThread) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.causes = Objects.requireNonNull(causes, "causes");
        this.frames = Objects.requireNonNull(frames, "frames");
        this.uiThread = Objects.requireNonNull(uiThread, "uiThread");
        this.running = new ArrayList<>();
        this.stepping = new ArrayList<>();
    }

    @Override
    public Animation run(final long millis, final Easing easing, final DoubleConsumer step) {
        Objects.requireNonNull(step, "step");
        return start(millis, easing, step, null, null);
    }

    public <C, V> Animation animate(final C target, final PropertyKey<? super C, V> key, final V to,
                                    final long millis, final Easing easing, final Interpolator<V> interpolator) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(interpolator, "interpolator");
        this.uiThread.checkCurrent();
        // Read the start out of the target's current value and supersede any run already driving the same key on it,
        // so a reversal continues from where the previous run left off.
        final var from = key.reader().apply(target);
        // A copy, because unsubscribe removes from the running list while it is being looped over.
        for (final var prior : List.copyOf(this.running))
            if (prior.target() == target && key.name().equals(prior.keyName())) prior.unsubscribe();
        // The final fraction writes the destination exactly, never an interpolation of it.
        return start(millis, easing, fraction -> key.writer().accept(target,
            fraction == 1d ? to : interpolator.between(from, to, (float) fraction)), target, key.name());
    }

    public <C> Animation animate(final C target, final PropertyKey<? super C, Double> key, final double to,
                                 final long millis, final Easing easing) {
        return animate(target, key, to, millis, easing, Interpolator.DOUBLE);
    }

    private AnimationImpl start(final long millis, final Easing easing, final DoubleConsumer step,
                                final Object target, final String keyName) {
        Objects.requireNonNull(easing, "easing");
        // Zero is allowed and completes on the first tick; millis times 1_000_000 gives
        // nanoseconds, e.g. 250 becomes 250_000_000.
        if (millis < 0) throw new IllegalArgumentException("An animation must not take negative time: " + millis);
        this.uiThread.checkCurrent();
        final var animation = new AnimationImpl(this, this.clock.get().nanoTime(), millis * 1_000_000L, easing, step, target, keyName);
        this.running.add(animation);
        // Request frames and pin the first tick to the animation's start time.
        this.frames.request();
        this.frames.at(animation.start());
        return animation;
    }

    public void step() {
        if (this.running.isEmpty()) return;
        final var now = this.clock.get().nanoTime();
        // The snapshot is filled from the current list; runs started during this tick go only to
        // running and wait for the next one.
        this.stepping.addAll(this.running);
        RuntimeException failure = null;
        try {
            for (var i = 0; i < this.stepping.size(); i++) {
                final var animation = this.stepping.get(i);
                // A sibling earlier in the batch may have stopped or superseded this one.
                if (!animation.isRunning()) continue;
                try {
                    animation.stepAt(now);
                } catch (final RuntimeException e) {
                    // The whole batch steps before anything is rethrown, so one animation's fault does not hold back its
                    // siblings; the failing animation is stopped.
                    animation.unsubscribe();
                    if (failure == null) failure = e;
                    else failure.addSuppressed(e);
                }
            }
        } finally {
            // Cleared in finally so a thrown error does not leave stale entries for the next tick.
            this.stepping.clear();
        }
        // Frames are asked for again only while runs remain; the first failure is rethrown after
        // that, with later ones added as suppressed.
        if (!this.running.isEmpty()) this.frames.atNextFrame(now);
        if (failure != null) throw failure;
    }

    public boolean isAnimating() {
        return !this.running.isEmpty();
    }

    public void stopAll() {
        for (final var animation : List.copyOf(this.running)) animation.unsubscribe();
    }

    /** The cause stack a step writes in. */
    CauseStack causes() {
        return this.causes.get();
    }

    UiThread uiThread() {
        return this.uiThread;
    }

    /** Drops {@code animation} off the run list, when it finished or was stopped. */
    void ended(final AnimationImpl animation) {
        this.running.remove(animation);
    }
}
