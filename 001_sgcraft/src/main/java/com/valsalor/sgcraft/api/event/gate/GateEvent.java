/*
 * Base for events about a single gate; it rejects a null gate on construction, so gate() is never
 * null.
 */
package com.valsalor.sgcraft.api.event.gate;

import com.valsalor.sgcraft.api.gate.Stargate;

import java.util.Objects;

/// An event about one gate.
public abstract class GateEvent {

    private final Stargate gate;

    protected GateEvent(final Stargate gate) {
        this.gate = Objects.requireNonNull(gate, "gate");
    }

    public Stargate gate() {
        return this.gate;
    }
}
