package com.valsalor.sgcraft.api.gate;

/// A kind of gate (Milky Way, Pegasus, Universe, Ori); an element of the `gate_type` registry.
public interface GateType {

    /// Whether a gate of this type can open a wormhole to a gate of `other`.
    boolean connectsTo(GateType other);
}
