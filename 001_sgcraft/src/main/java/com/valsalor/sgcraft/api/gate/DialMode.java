package com.valsalor.sgcraft.api.gate;

/// How a gate dials.
public enum DialMode {
    /// Every chevron locks in turn as the ring spins to its symbol.
    STANDARD,
    /// The chevrons lock in quick succession without spinning the ring, as a DHD dials.
    QUICK
}
