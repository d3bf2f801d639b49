package org.renvebex.strata.core.state;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.state.State;

/**
 * A reactive cell - reads register it as a dependency of the tracking frame in progress, and changing the value
 * schedules every dependent bind or watch onto its queue.
 */
public final class StateImpl<T> implements State<T> {

  private final Set<Dependent> dependents = ConcurrentHashMap.newKeySet();
  private final List<Consumer<? super T>> listeners = new CopyOnWriteArrayList<>();

  private volatile T value;
  // Advanced on every change, so a dependent can tell whether a read's snapshot went stale inside its own evaluation.
  private volatile long version;

  StateImpl(final T initial) {
    this.value = initial;
  }

  @Override
  public T get() {
    // Version is read before the value, so a change racing the read leaves the snapshot stale and
    // the dependent re-evaluates.
    final long snapshot = this.version;
    Tracking.read(this, snapshot);
    return this.value;
  }

  @Override
  public void set(final T value) {
    // Compare and bump are atomic so each distinct change advances the version exactly once.
    synchronized (this) {
      if (Objects.equals(this.value, value)) {
        return;
      }
      this.value = value;
      this.version += 1;
    }
    // Notification happens outside the lock, so a dependent or listener that sets this state again
    // cannot deadlock.
    for (final var dependent : this.dependents) {
      dependent.invalidate();
    }
    for (final var listener : this.listeners) {
      // Passes the argument, not a re-read field, so each listener sees the value of this change
      // even if another set followed.
      listener.accept(value);
    }
  }

  /**
   * Subscribes to value changes - the listener fires once per change, after every dependent has been invalidated. A
   * listener belongs to its subscription: cancelling it releases the listener and anything it captured.
   *
   * @param listener the change listener
   * @return the subscription to cancel the listener with
   */
  public Subscription subscribe(final Consumer<? super T> listener) {
    Objects.requireNonNull(listener, "listener");
    // A fresh wrapper per call makes removal hit only this subscription, even when the same
    // listener is subscribed twice.
    final Consumer<T> entry = listener::accept;
    this.listeners.add(entry);
    return () -> this.listeners.remove(entry);
  }

  // Reads the value without registering it with the current tracking frame.
  T peek() {
    return this.value;
  }

  long version() {
    return this.version;
  }

  void addDependent(final Dependent dependent) {
    this.dependents.add(dependent);
  }

  void removeDependent(final Dependent dependent) {
    this.dependents.remove(dependent);
  }

  /**
   * @return the number of live dependents
   */
  public int dependentCount() {
    return this.dependents.size();
  }

  @Override
  public String toString() {
    return "State[" + this.value + "]";
  }

}
