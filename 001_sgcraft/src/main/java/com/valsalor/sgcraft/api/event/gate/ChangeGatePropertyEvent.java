package com.valsalor.sgcraft.api.event.gate;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.event.Cancelable;
import com.valsalor.sgcraft.api.gate.GateProperty;
import com.valsalor.sgcraft.api.gate.Stargate;

import java.util.Objects;
import java.util.Optional;

/// A gate's own value of a property is about to change.
public abstract class ChangeGatePropertyEvent extends GateEvent {

    private final Cause cause;
    private final GateProperty<?> property;

    protected ChangeGatePropertyEvent(final Stargate gate, final Cause cause, final GateProperty<?> property) {
        super(gate);
        this.cause = cause;
        this.property = property;
    }

    public Cause cause() {
        return this.cause;
    }

    public GateProperty<?> property() {
        return this.property;
    }

    /// Before the change. A listener may cancel it or put another value in its place; an empty value removes the
    /// gate's own value.
    public static final class Pre extends ChangeGatePropertyEvent implements Cancelable {

        /**
         * Held untyped. The constructor and setNewValue only take a value of the property's own
         * type, and the unchecked cast in newValue relies on that.
         */
        private Optional<?> newValue;
        private boolean canceled;

        public <T> Pre(final Stargate gate, final Cause cause, final GateProperty<T> property, final Optional<T> newValue) {
            super(gate, cause, property);
            this.newValue = Objects.requireNonNull(newValue, "newValue");
        }

        /// The value the gate is to take, typed by its property.
        @SuppressWarnings("unchecked")
        public <T> Optional<T> newValue(final GateProperty<T> property) {
            // Checked before the cast: since the cast is unchecked, a wrong property would hand
            // out a value of the wrong type without failing.
            this.check(property);
            return (Optional<T>) this.newValue;
        }

        /// @throws IllegalArgumentException when `property` isn't the one changing
        public <T> void setNewValue(final GateProperty<T> property, final Optional<T> value) {
            this.check(property);
            // Null is refused; an empty Optional is how a listener removes the gate's own value.
            this.newValue = Objects.requireNonNull(value, "value");
        }

        private void check(final GateProperty<?> property) {
            // Compared by identity, so only the very property object the event was made with
            // passes.
            if (property != this.property()) {
                throw new IllegalArgumentException(property + " isn't the property changing, " + this.property() + " is");
            }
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
