package org.renvebex.strata.spi;

import org.renvebex.strata.api.event.Subscription;

/**
 * Runs repeating tasks for components, offered by the backend through Platform.
 */
@FunctionalInterface
public interface Scheduler {

    /**
     * Runs a task repeatedly at the interval, until the returned subscription closes.
     *
     * @param interval  The interval.
     * @param task The task.
     * @return The running timer.
     */
    Subscription every(long interval, Runnable task);

}
