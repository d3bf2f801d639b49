package com.valsalor.sgcraft.mod;

import org.jspecify.annotations.Nullable;

/// Holds the [Platform] in use; an interface can't keep it itself.
final class Platforms {

    /**
     * Null until Platform.get() finds a service or Platform.install() sets one; Platform reads and
     * writes it under a lock on this class.
     */
    static @Nullable Platform installed;

    private Platforms() {
    }
}
