package com.valsalor.sgcraft.api.event.gate;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.event.Cancelable;
import com.valsalor.sgcraft.api.gate.Stargate;

import java.util.Optional;
import java.util.UUID;

/// A gate is about to change hands.
public abstract class ChangeGateOwnerEvent extends GateEvent {

    private final Cause cause;
    /**
     * Empty means the gate is to belong to no one, not that the owner is unknown.
     */
    private final Optional<UUID> owner;

    protected ChangeGateOwnerEvent(final Stargate gate, final Cause cause, final Optional<UUID> owner) {
        super(gate);
        this.cause = cause;
        this.owner = owner;
    }

    public Cause cause() {
        return this.cause;
    }

    /// The new owner; empty when the gate is to belong to no one.
    public Optional<UUID> owner() {
        return this.owner;
    }

    /// Before the change; canceling keeps the old owner.
    public static final class Pre extends ChangeGateOwnerEvent implements Cancelable {

        /**
         * Starts false. Listeners run in turn and each may change it, so the value the last
         * listener sets is the one that counts.
         */
        private boolean canceled;

        public Pre(final Stargate gate, final Cause cause, final Optional<UUID> owner) {
            super(gate, cause, owner);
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
}
