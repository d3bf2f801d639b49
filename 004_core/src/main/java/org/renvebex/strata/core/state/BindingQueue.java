package org.renvebex.strata.core.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

/**
 * The scheduler of a family of bindings: dirty bindings are gathered in order and then re-evaluated as a round, letting
 * a downstream binding pick up an upstream binding's fresh result in the same frame. Invalidation never recurses into
 * other bindings - it enqueues, and the queue drains iteratively, so an arbitrarily deep chain cannot overflow the
 * stack.
 *
 * <p>When a binding of a round throws, the bindings after it in that round go back to the queue and the exception
 * propagates out of the flush. Bindings in a cycle that keeps changing for more than {@link #ROUND_LIMIT} rounds are
 * reported through the {@code System.Logger} and discarded, naming every binding that was still changing. Flushing is
 * not thread-safe: scheduling and flushing must be confined to a single thread, matching the rest of the graph.</p>
 */
public final class BindingQueue {

  /**
   * The maximum number of rounds one flush runs before a cycle is assumed - a cycle keeps every pass dirty, so
   * without a cap it would loop forever.
   */
  public static final int ROUND_LIMIT = 100;

  private static final System.Logger LOGGER = System.getLogger(BindingQueue.class.getName());

  /**
   * Concurrent because sources may invalidate from any thread, while the round list is touched
   * only by the flushing thread.
   */
  private final Queue<Dependent> dirty = new ConcurrentLinkedQueue<>();
  private final List<Dependent> round = new ArrayList<>();
  private final Runnable queued;

  private boolean flushing;

  /**
   * Creates a queue with no trigger - a caller is expected to flush it explicitly.
   */
  public BindingQueue() {
    this(() -> {
    });
  }

  /**
   * Creates a queue whose {@code queued} Runnable fires on every enqueue - a queue with no flushing cadence of its own
   * can wire its own flush here, and a frame-driven queue its renderer's request-frame.
   *
   * @param queued the trigger fired on enqueue
   */
  public BindingQueue(final Runnable queued) {
    this.queued = queued;
  }

  /**
   * Enqueues a dirty binding - the binding owns its own re-entry guard, and fires the queue's trigger.
   *
   * @param binding the binding to schedule
   */
  void enqueue(final Dependent binding) {
    this.dirty.add(binding);
    this.queued.run();
  }

  /**
   * @return {@code true} when no binding is waiting - an empty frame needs no flush.
   */
  public boolean isEmpty() {
    return this.dirty.isEmpty();
  }

  /**
   * Drains the queue: re-evaluates dirty bindings in rounds until nothing is left dirty. Re-entrant calls from a
   * binding during a flush are no-ops - the outer flush also picks up what they enqueued.
   *
   * @return {@code true} when the graph settled
   */
  public boolean flush() {
    // A re-entrant call returns true without draining; the outer flush picks up whatever was
    // enqueued meanwhile.
    if (this.flushing || this.dirty.isEmpty()) {
      return true;
    }
    this.flushing = true;
    int rounds = 0;
    Dependent binding;
    try {
      while (true) {
        // Everything enqueued so far, including bindings invalidated by the previous round, forms
        // the next round.
        while ((binding = this.dirty.poll()) != null) {
          this.round.add(binding);
        }
        if (this.round.isEmpty()) {
          return true;
        }
        // The check runs before a round, so a cycle gets exactly ROUND_LIMIT rounds; a non-empty
        // round after the last one means the graph did not settle.
        if (rounds == ROUND_LIMIT) {
          giveUp();
          return false;
        }
        runRound();
        rounds += 1;
      }
    } finally {
      // Cleared even when a round throws, so a later flush can run again.
      this.flushing = false;
    }
  }

  private void runRound() {
    int next = 0;
    try {
      while (next < this.round.size()) {
        // The index advances before evaluate, so a throwing binding is not re-queued; only the
        // ones after it are.
        this.round.get(next++).evaluate();
      }
    } finally {
      // When a binding threw, the ones not yet evaluated go back to the queue before the exception propagates.
      for (int i = next; i < this.round.size(); i++) {
        this.dirty.add(this.round.get(i));
      }
      this.round.clear();
    }
  }

  private void giveUp() {
    // Name the culprits, then break the loop: every binding of the round has its pending invalidation discarded.
    final var names = this.round.stream().distinct().map(Object::toString).collect(Collectors.joining(", "));
    for (final var binding : this.round) {
      // Clearing the dirty flag lets a later invalidation enqueue the binding again instead of
      // being swallowed by the stale flag.
      binding.discard();
    }
    this.round.clear();
    LOGGER.log(System.Logger.Level.ERROR,
        "Binding cycle: bindings were still changing after " + ROUND_LIMIT + " rounds, so their updates were dropped: "
            + names);
  }

}
