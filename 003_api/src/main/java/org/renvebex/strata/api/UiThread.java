package org.renvebex.strata.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * The thread UI work runs on.
 */
public interface UiThread extends Executor {

    /**
     * Whether the calling thread is the UI thread.
     *
     * @return the answer
     */
    boolean isCurrent();

    /**
     * Runs the command on the UI thread.
     *
     * @param command the work
     */
    @Override
    void execute(Runnable command);

    /**
     * Submits work to the UI thread — a result-carrying counterpart to {@link #execute}.
     *
     * @param task the work, yielding the value
     * @param <T> the value's type
     * @return the future carrying the value
     */
    <T> CompletableFuture<T> submit(Supplier<? extends T> task);

    /**
     * Checks that the caller is on the UI thread.
     */
    void checkCurrent();
}
