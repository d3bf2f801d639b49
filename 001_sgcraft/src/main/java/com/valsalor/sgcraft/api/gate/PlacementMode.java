package com.valsalor.sgcraft.api.gate;

/// What placing a gate may do to what stands in its way.
public enum PlacementMode {
    /// Places only where nothing is in the way.
    ATTEMPT,
    /// Replaces whatever stands where the gate goes, other gates excepted.
    FORCE
}
