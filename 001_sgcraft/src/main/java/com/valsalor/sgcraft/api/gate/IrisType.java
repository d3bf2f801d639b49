package com.valsalor.sgcraft.api.gate;

/// A kind of iris; an element of the `iris_type` registry.
///
/// @param moveTicks how long it takes to open or close
/// @param energyPerTick what it costs the gate each tick while closed; 0 for one that needs no energy
public record IrisType(int moveTicks, long energyPerTick) {

    /**
     * Zero is allowed for both: an iris that moves at once, or one that costs nothing.
     */
    public IrisType {
        if (moveTicks < 0 || energyPerTick < 0L) {
            throw new IllegalArgumentException("An iris can't take " + moveTicks + " ticks or " + energyPerTick + " energy");
        }
    }
}
