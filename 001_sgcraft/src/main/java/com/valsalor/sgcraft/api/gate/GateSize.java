package com.valsalor.sgcraft.api.gate;

/// How big a gate's ring is: its radius in blocks from the centre of the opening.
public record GateSize(int radius) {

    /**
     * A radius of 0 or less is refused here, so every gate has a ring.
     */
    public GateSize {
        if (radius < 1) {
            throw new IllegalArgumentException("A gate's radius is at least 1, not " + radius);
        }
    }
}
