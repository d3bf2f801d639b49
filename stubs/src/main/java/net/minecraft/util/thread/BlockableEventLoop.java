// Stand-in for Minecraft's BlockableEventLoop (not the real game): only the members the project calls.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * A thread that owns work: the thread that built it. {@link #execute} runs a task at once on that thread and queues
 * it from any other; {@link #schedule} always queues. {@link #runAllTasks} drains the queue on the owning thread.
 */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

    public boolean isSameThread() {
        return Thread.currentThread() == this.thread;
    }

    @Override
    public void execute(final Runnable task) {
        if (this.isSameThread()) {
            task.run();
        } else {
            this.pending.add(task);
        }
    }

    /** Queues the task for the next {@link #runAllTasks}, even on the owning thread. */
    public void schedule(final Runnable task) {
        this.pending.add(task);
    }

    /** Runs the tasks queued so far (those they queue wait for the next call); call it on the owning thread. */
    public void runAllTasks() {
        if (!this.isSameThread()) {
            throw new IllegalStateException("Queued tasks run on " + this.thread.getName() + " only");
        }
        // Only this many run; the real loop polls until empty, so it also runs tasks queued
        // meanwhile.
        for (int left = this.pending.size(); left > 0; left--) {
            final Runnable task = this.pending.poll();
            if (task == null) {
                return;
            }
            task.run();
        }
    }
}
