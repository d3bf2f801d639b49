package org.renvebex.strata.core.state;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.renvebex.strata.api.state.Source;

/**
 * The reactive unit shared by subscriptions and watches: it carries together a dependency set the latest evaluation
 * produced, a dirty flag, and the scheduling queue - and owns transition into and out of the engine's wires-laid state.
 */
abstract class Dependent {

  /**
   * Atomic because invalidate can race from any thread; compareAndSet lets exactly one caller
   * enqueue.
   */
  private final AtomicBoolean dirty = new AtomicBoolean();
  private final Set<StateImpl<?>> dependencies = new HashSet<>();

  // The interaction thread installs and severs the queue, while sources invalidate from anywhere.
  private volatile BindingQueue queue;

  /**
   * Re-evaluates this binding, reading its sources through {@link #read}.
   */
  abstract void evaluate();

  final boolean isLive() {
    return this.queue != null;
  }

  /**
   * Installs the queue and schedules a first evaluation; a Dependent that already has a queue is left as it is.
   *
   * @return {@code true} when the queue was installed, {@code false} when the Dependent was already live
   */
  final boolean join(final BindingQueue queue) {
    if (this.queue != null) {
      return false;
    }
    this.queue = Objects.requireNonNull(queue, "queue");
    // Queue is set first, because invalidate does nothing while the queue is null.
    invalidate();
    return true;
  }

  /**
   * Severs the Dependent from the graph and clears its dirty flag.
   *
   * @return {@code true} when wires were severed, {@code false} when the Dependent was not live
   */
  final boolean leave() {
    final var queue = this.queue;
    if (queue == null) {
      return false;
    }
    // Nulled before unwiring so a concurrent invalidate stops enqueuing.
    this.queue = null;
    for (final var dependency : this.dependencies) {
      dependency.removeDependent(this);
    }
    this.dependencies.clear();
    this.dirty.set(false);
    return true;
  }

  /**
   * Marks this binding dirty and schedules one evaluation on the queue - the dirty flag collapses any number of
   * invalidations arriving before then into that single evaluation.
   */
  final void invalidate() {
    final var queue = this.queue;
    if (queue != null && this.dirty.compareAndSet(false, true)) {
      queue.enqueue(this);
    }
  }

  /**
   * Discards the pending invalidation, so a later flush does not evaluate this binding for it.
   */
  final void discard() {
    this.dirty.set(false);
  }

  /**
   * @return {@code true} and clears the flag when the binding is live and dirty
   */
  final boolean takeDirty() {
    // Returns false after leave, so a binding still sitting in the queue evaluates nothing.
    return this.queue != null && this.dirty.compareAndSet(true, false);
  }

  /**
   * Reads a source inside a tracking frame, re-points the dependencies at what it touched, and - when a touched value
   * already moved past the snapshot - schedules one more evaluation for the missed change.
   *
   * @param source the source to read
   * @param <V>    the value type
   * @return the value read
   */
  final <V> V read(final Source<V> source) {
    final var frame = Tracking.begin();
    try {
      return source.get();
    } finally {
      // Ended in finally so a throwing source does not leave its frame current on this thread.
      Tracking.end(frame);
      follow(frame.reads());
    }
  }

  private void follow(final Map<StateImpl<?>, Long> reads) {
    final var queue = this.queue;
    // A binding that left during its own read must not re-wire itself.
    if (queue == null) {
      return;
    }

    final Iterator<StateImpl<?>> it = this.dependencies.iterator();
    while (it.hasNext()) {
      final StateImpl<?> dependency = it.next();
      // Dependencies not read this time are unwired, so a branch no longer taken stops triggering
      // evaluations.
      if (!reads.containsKey(dependency)) {
        dependency.removeDependent(this);
        it.remove();
      }
    }
    for (final var entry : reads.entrySet()) {
      final var state = entry.getKey();
      if (this.dependencies.add(state)) {
        state.addDependent(this);
      }
      // A touched value that moved past the snapshot changed during the read, possibly before this binding was wired
      // to it - reschedule once so the change is not missed.
      if (state.version() != entry.getValue()) {
        // The dirty flag was cleared by takeDirty before the read, so this enqueues once more.
        invalidate();
      }
    }

  }

}
