package com.valsalor.sgcraft.mod.gate;

/// Where a gate is in a dial, as its base shows it.
public enum DialPhase {
    /**
     * The only phase for which DialView.active is false.
     */
    IDLE,
    /// Chevrons are locking, on the dialing gate or the one being dialed.
    DIALING,
    /// The wormhole is forming: the kawoosh.
    OPENING,
    CONNECTED,
    CLOSING
}
