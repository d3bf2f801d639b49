package org.renvebex.strata.spi;

/**
 * A monotonic clock, so a backend or a test can substitute its own.
 */
@FunctionalInterface
public interface Clock {

    /**
     * The system's monotonic clock, `System.nanoTime`.
     */
    Clock SYSTEM = System::nanoTime;

    /**
     * The current time in nanoseconds from a monotonic source: meaningful in its differences, never its value.
     *
     * @return The nanoseconds.
     */
    long nanoTime();

    /**
     * The current time in milliseconds from the same monotonic source.
     *
     * @return The milliseconds.
     */
    default long millis() {
        // Integer division truncates toward zero, so 1_999_999 ns gives 1 ms. Only differences are
        // meaningful, as with `nanoTime`.
        return this.nanoTime() / 1_000_000L;
    }

    /**
     * The wall clock. Its values are not monotonic and not interchangeable with `nanoTime`. The default is the
     * system clock in the default zone.
     *
     * @return The wall clock.
     */
    default java.time.Clock wall() {
        // A fresh system clock is returned on each call, and a substitute `nanoTime` source does
        // not move it.
        return java.time.Clock.systemDefaultZone();
    }

}
