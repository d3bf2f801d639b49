package com.valsalor.sgcraft.api.event.gate;

import com.valsalor.sgcraft.api.gate.Stargate;

import net.minecraft.world.entity.Entity;

/// Something passes through a gate's wormhole; the gate is the one it enters.
public abstract class TravelEvent extends GateEvent {

    private final Entity traveler;

    protected TravelEvent(final Stargate gate, final Entity traveler) {
        super(gate);
        this.traveler = traveler;
    }

    public Entity traveler() {
        return this.traveler;
    }

    /// The traveler has arrived at the far gate.
    public static final class Post extends TravelEvent {

        /**
         * Fired after arrival and not cancelable; gate() is still the gate the traveler entered,
         * not the far one.
         */
        public Post(final Stargate gate, final Entity traveler) {
            super(gate, traveler);
        }
    }
}
