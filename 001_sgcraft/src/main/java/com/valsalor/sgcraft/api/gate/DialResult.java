package com.valsalor.sgcraft.api.gate;

/// How a dial ended.
public enum DialResult {
    /// The wormhole opened.
    CONNECTED,
    /// A listener or a disconnect stopped it.
    CANCELED,
    /// The cause may not use the gate, or the target refused it.
    DENIED,
    /// The two gates can't connect.
    INCOMPATIBLE,
    /// The address is longer than the gate has chevrons.
    NOT_ENOUGH_CHEVRONS,
    /// The gate can't pay for the dial.
    NOT_ENOUGH_ENERGY
}
