package com.valsalor.sgcraft.api.event.gate;

import com.valsalor.sgcraft.api.event.Cancelable;
import com.valsalor.sgcraft.api.gate.Connection;

import java.util.Objects;

/// A wormhole between two gates opens or is about to close.
public abstract class ConnectionEvent {

    /**
     * ConnectionEvent isn't a GateEvent, so a listener registered for GateEvent never hears it;
     * both gates come through connection().
     */
    private final Connection connection;

    protected ConnectionEvent(final Connection connection) {
        this.connection = Objects.requireNonNull(connection, "connection");
    }

    public Connection connection() {
        return this.connection;
    }

    /// The wormhole has opened.
    public static final class Open extends ConnectionEvent {

        public Open(final Connection connection) {
            super(connection);
        }
    }

    /// The wormhole is about to close before its time (broken gate, storm, disconnect); canceling keeps it open.
    public static final class Disconnect extends ConnectionEvent implements Cancelable {

        /**
         * Starts false, so the wormhole closes unless a listener sets it.
         */
        private boolean canceled;

        public Disconnect(final Connection connection) {
            super(connection);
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
