package com.valsalor.sgcraft.api.energy;

/// The energy a gate holds for dialing and keeping its wormhole open.
public interface GateEnergy {

    /**
     * The energy the gate holds now, never beyond what insert lets in.
     */
    long stored();

    /// Adds up to `amount`, as far as the gate's capacity allows, and returns how much went in; `simulate` only
    /// asks.
    long insert(long amount, boolean simulate);
}
