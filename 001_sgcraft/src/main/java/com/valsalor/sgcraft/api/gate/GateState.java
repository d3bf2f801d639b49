package com.valsalor.sgcraft.api.gate;

/// What a gate is doing.
public enum GateState {
    /**
     * Neither dialing, connected nor closing: no dial and no wormhole.
     */
    IDLE,
    /// Dialing out, or being dialed.
    DIALING,
    /// Its wormhole is open.
    CONNECTED,
    /// Its wormhole is closing.
    CLOSING
}
