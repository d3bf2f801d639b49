// Stand-in for Minecraft's RandomSource (not the real game): only the members the project calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers; here one seeded java.util.Random. */
public interface RandomSource {

    /** A source that gives the same numbers for the same seed. */
    static RandomSource create(final long seed) {
        final Random random = new Random(seed);
        return random::nextInt;
    }

    /** A number from 0 to bound - 1. @throws IllegalArgumentException when bound isn't above 0 */
    int nextInt(int bound);

    /** A number from 0 up to, not including, 1. */
    default float nextFloat() {
        return this.nextInt(1 << 24) / (float) (1 << 24);
    }

    /** A source seeded from the clock. */
    static RandomSource create() {
        return create(System.nanoTime());
    }
}
