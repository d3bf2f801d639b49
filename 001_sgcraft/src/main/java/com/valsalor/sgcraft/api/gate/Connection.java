package com.valsalor.sgcraft.api.gate;

/// An open wormhole between two gates.
public interface Connection {

    /// The gate that dialed.
    Stargate dialer();

    /// The gate it reached.
    Stargate target();

    /// How long the wormhole has been open, in ticks.
    int ticksOpen();
}
