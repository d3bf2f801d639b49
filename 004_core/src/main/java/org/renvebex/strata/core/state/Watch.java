package org.renvebex.strata.core.state;

import java.util.Objects;
import java.util.function.Consumer;

import org.renvebex.strata.api.state.Source;

/**
 * A fine-grained reactive read: {@code listener} is re-invoked with the fresh value whenever a cell it read changes and
 * the value is no longer equal to the last delivered one. A watch is live exactly while started - stopping severs every
 * wire, so an unstarted watch costs nothing and fires nothing.
 */
public final class Watch<T> extends Dependent {

  private final Source<T> source;
  private final Consumer<? super T> listener;

  private T last;

  /**
   * Creates an unstarted watch - nothing is evaluated until {@link #start} joins a queue.
   *
   * @param source   the watched read
   * @param listener receives the fresh value on every change
   */
  public Watch(final Source<T> source, final Consumer<? super T> listener) {
    this.source = Objects.requireNonNull(source, "source");
    this.listener = Objects.requireNonNull(listener, "listener");
  }

  /**
   * Starts the watch: joins the queue and reads the source once up front to take the snapshot and lay down the wires,
   * without notifying the listener.
   *
   * @param queue the queue scheduling this watch's evaluations
   */
  public void start(final BindingQueue queue) {
    if (!join(queue)) {
      return;
    }
    // Clears the flag join set, so the queued first evaluation does nothing and the listener is
    // not fired for the initial value.
    takeDirty();
    this.last = read(this.source);
  }

  /**
   * Stops the watch - severs every wire and clears any pending evaluation.
   */
  public void stop() {
    leave();
  }

  /**
   * @return {@code true} when the watch is started and live
   */
  public boolean isStarted() {
    return isLive();
  }

  @Override
  void evaluate() {
    // Skips entries made stale by stop, discard or an evaluation already done earlier in the same
    // drain.
    if (!takeDirty()) {
      return;
    }
    final T value = read(this.source);
    // Equal results, including both null, are not delivered; last is updated only on delivery.
    if (Objects.equals(value, this.last)) {
      return;
    }
    this.last = value;
    this.listener.accept(value);
  }

  @Override
  public String toString() {
    return "Watch[" + this.listener + "]";
  }

}
