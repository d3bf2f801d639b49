package com.valsalor.sgcraft.mod.computer;

/// A block entity that is a computer with a power switch, as the dialing computer and the MALP console are.
public interface PoweredComputer {

    /**
     * The computer's power state, which [#running] reads.
     */
    ComputerPower power();

    /// Whether it works: see [ComputerPower#running].
    default boolean running() {
        return this.power().running();
    }

    /// Switches it on or off; switched off, whoever is at it has to leave.
    void setOn(boolean on);
}
