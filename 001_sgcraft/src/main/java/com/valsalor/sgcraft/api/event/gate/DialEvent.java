/*
 * Carries the dialing gate, the dialed address and the asking cause to listeners, with GateEvent
 * holding the gate. Pre adds a cancel flag that listeners set and that the caller of EventBus.post
 * reads back from the returned event. Cost adds only a read-only opening cost.
 */
package com.valsalor.sgcraft.api.event.gate;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.event.Cancelable;
import com.valsalor.sgcraft.api.gate.Stargate;

/// A gate dials an address.
public abstract class DialEvent extends GateEvent {

    private final Address address;
    private final Cause cause;

    protected DialEvent(final Stargate gate, final Address address, final Cause cause) {
        super(gate);
        this.address = address;
        this.cause = cause;
    }

    public Address address() {
        return this.address;
    }

    public Cause cause() {
        return this.cause;
    }

    /// Before the dial starts; canceling ends it as canceled.
    public static final class Pre extends DialEvent implements Cancelable {

        /**
         * Starts false; since setCanceled takes any boolean, a later listener can set it back to
         * false and undo an earlier cancel.
         */
        private boolean canceled;

        public Pre(final Stargate gate, final Address address, final Cause cause) {
            super(gate, address, cause);
        }

        @Override
        public boolean isCanceled() {
            return this.canceled;
        }

        @Override
        public void setCanceled(final boolean canceled) {
            this.canceled = canceled;
        }
    }

    /// What opening the wormhole will cost the dialing gate, once the target is known.
    public static final class Cost extends DialEvent {

        /**
         * Final and without a setter, so listeners can read the cost but not change it.
         */
        private final long openCost;

        public Cost(final Stargate gate, final Address address, final Cause cause, final long openCost) {
            super(gate, address, cause);
            this.openCost = openCost;
        }

        public long openCost() {
            return this.openCost;
        }
    }
}
