package com.valsalor.sgcraft.api.gate;

import java.util.Optional;

import net.minecraft.network.chat.Component;

/// What came of placing a gate: the gate when it was placed, else why not.
public record PlacementResult(Status status, Optional<Stargate> gate, Optional<Component> reason) {

    /**
     * Even a FORCE placement ends with GATE_IN_THE_WAY when another gate stands there.
     */
    public enum Status {
        PLACED,
        /// Another gate stands where this one would go.
        GATE_IN_THE_WAY
    }
}
