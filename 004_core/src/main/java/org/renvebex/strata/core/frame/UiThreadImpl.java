/*
 * Shares one UI-thread helper per Platform through a weakly keyed map. The UI thread is recognised
 * by the platform's check if it has one, otherwise by the thread that first calls record. Tasks go
 * to the platform's executor when there is one, or else into a queue drained by runQueued. Either
 * way, every registered FrameRequests is asked for a frame afterwards.
 */
package org.renvebex.strata.core.frame;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.renvebex.strata.api.UiThread;
import org.renvebex.strata.spi.Platform;

public final class UiThreadImpl implements UiThread {

  private static final System.Logger LOGGER = System.getLogger(UiThreadImpl.class.getName());

  private static final Map<Platform, UiThreadImpl> BY_PLATFORM = new WeakHashMap<>();

  private final Executor executor;
  private final BooleanSupplier check;
  private final Queue<Runnable> queue;
  private final Set<FrameRequests> hosts;
  private volatile Thread thread;

  private UiThreadImpl(Platform platform) {
    this.executor = platform.uiExecutor().orElse(null);
    this.check = platform.uiThreadCheck().orElse(null);
    this.queue = new ConcurrentLinkedQueue<>();
    this.hosts = Collections.newSetFromMap(new WeakHashMap<>());
  }

  public static UiThreadImpl of(Platform platform) {
    Objects.requireNonNull(platform, "platform");
    // Locked because WeakHashMap is not thread-safe; computeIfAbsent keeps one instance per
    // platform.
    synchronized (BY_PLATFORM) {
      return BY_PLATFORM.computeIfAbsent(platform, UiThreadImpl::new);
    }
  }

  public void record() {
    // Ignored when the platform supplies a check; only the first recorded thread sticks.
    if (this.check == null && this.thread == null) {
      this.thread = Thread.currentThread();
    }
  }

  public void register(FrameRequests frames) {
    synchronized (this.hosts) {
      this.hosts.add(Objects.requireNonNull(frames, "frames"));
    }
  }

  @Override
  public boolean isCurrent() {
    // With no check and no recorded thread this returns false, while isElsewhere also returns
    // false and checkCurrent passes.
    return this.check != null ? this.check.getAsBoolean() : this.thread == Thread.currentThread();
  }

  public boolean isElsewhere() {
    var check = this.check;
    if (check != null) {
      return !check.getAsBoolean();
    }
    var ui = this.thread;
    return ui != null && ui != Thread.currentThread();
  }

  @Override
  public void checkCurrent() {
    boolean ok;
    var check = this.check;
    if (check != null) {
      ok = check.getAsBoolean();
    } else {
      var ui = this.thread;
      ok = ui == null || ui == Thread.currentThread();
    }
    if (!ok) {
      throw new IllegalStateException("Called on " + Thread.currentThread().getName()
          + ", but components shown by a host must be used on its UI thread"
          + (this.thread == null ? "" : " (" + this.thread.getName() + ")")
          + ". Hand the work over with UiThread.execute, or set a State");
    }
  }

  @Override
  public void execute(Runnable task) {
    Objects.requireNonNull(task, "task");
    if (this.executor != null) {
      // Hosts are woken only after the task has run on the executor.
      this.executor.execute(() -> {
        run(task);
        wakeHosts();
      });
    } else {
      // Queued tasks run only when runQueued is called; hosts are woken at once so each gets a
      // frame request.
      this.queue.add(task);
      wakeHosts();
    }
  }

  public <T> CompletableFuture<T> submit(Supplier<? extends T> task) {
    Objects.requireNonNull(task, "task");
    var future = new CompletableFuture<T>();
    execute(() -> {
      try {
        // Only RuntimeException fails the future; an Error escapes through run, which does not
        // catch it.
        future.complete(task.get());
      } catch (RuntimeException e) {
        future.completeExceptionally(e);
      }
    });
    return future;
  }

  public boolean hasQueued() {
    return !this.queue.isEmpty();
  }

  public void runQueued() {
    if (this.queue.isEmpty()) {
      return;
    }
    // Drains only as many tasks as were queued on entry: with 3 queued, a fourth added by one of
    // them waits for the next call.
    for (int left = this.queue.size(); left > 0; left--) {
      var task = this.queue.poll();
      if (task == null) {
        return;
      }
      run(task);
    }
  }

  private static void run(Runnable task) {
    try {
      task.run();
    } catch (RuntimeException e) {
      // Logged, so one failing task does not stop the rest.
      LOGGER.log(System.Logger.Level.ERROR, "A task handed to the UI thread threw", e);
    }
  }

  private void wakeHosts() {
    FrameRequests[] targets;
    synchronized (this.hosts) {
      // Copied under the lock, then requested outside it, so requesters never run while holding
      // it.
      targets = this.hosts.toArray(new FrameRequests[0]);
    }
    for (var frames : targets) {
      frames.request();
    }
  }
}
