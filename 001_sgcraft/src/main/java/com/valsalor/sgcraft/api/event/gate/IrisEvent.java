package com.valsalor.sgcraft.api.event.gate;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.gate.Stargate;

/// A gate's iris moves.
public abstract class IrisEvent extends GateEvent {

    private final Cause cause;

    protected IrisEvent(final Stargate gate, final Cause cause) {
        super(gate);
        this.cause = cause;
    }

    public Cause cause() {
        return this.cause;
    }

    /// The iris has started to open or close.
    public static final class Post extends IrisEvent {

        /**
         * Not cancelable: the iris is already moving by the time it fires.
         */
        public Post(final Stargate gate, final Cause cause) {
            super(gate, cause);
        }
    }
}
