package com.valsalor.sgcraft.mod.computer;

import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.Stargate;

import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/// How a dialing computer dials its gate: slowly, each chevron locking in turn as the ring spins; quickly, every
/// chevron locking at once; or as the gate's own dial setting says, which is how a new computer dials.
public enum ComputerDialMode implements StringRepresentable {
    /**
     * Each mode is sent and matched by its name, never by its ordinal, so renaming one changes
     * what is read back.
     */
    GATE("gate"),
    SLOW("slow"),
    FAST("fast");

    private final String name;

    ComputerDialMode(final String name) {
        this.name = name;
    }

    /// The mode written as `name`.
    public static Optional<ComputerDialMode> byName(final String name) {
        for (final ComputerDialMode mode : values()) {
            if (mode.name.equals(name)) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }

    /// How the gate is dialed in this mode.
    public DialMode dialMode(final Stargate gate) {
        // A gate without the lock-on-dial property counts as not locking, so GATE then dials it in
        // STANDARD mode.
        return this.dialMode(gate.get(GateProperties.CHEVRONS_LOCK_ON_DIAL).orElse(false));
    }

    /// How a gate whose chevrons do, or don't, lock on dial is dialed in this mode.
    public DialMode dialMode(final boolean chevronsLockOnDial) {
        return switch (this) {
            case GATE -> chevronsLockOnDial ? DialMode.QUICK : DialMode.STANDARD;
            case SLOW -> DialMode.STANDARD;
            case FAST -> DialMode.QUICK;
        };
    }

    @Override
    public String getSerializedName() {
        return this.name;
    }
}
