package com.valsalor.sgcraft.mod.energy;

/// A block that takes FE from cables and keeps it as gate energy (a power unit, ring platform). What it holds is
/// counted in gate energy; FE is bought at [FeRate#perGeIn()].
public interface FeSink {

    /// The gate energy held.
    double stored();

    void setStored(double stored);

    /// The most gate energy it holds.
    double maxStored();

    /// What it holds, in FE.
    default long feAmount() {
        return toFe(this.stored());
    }

    /// The most it holds, in FE.
    default long feLimit() {
        return toFe(this.maxStored());
    }

    /// Takes up to `fe` FE, as far as there is room, and returns how much it took; `simulate` only asks.
    default long insertFe(final long fe, final boolean simulate) {
        final double room = Math.max(0.0, this.maxStored() - this.stored());
        // The result is never negative and never more than the whole FE the room holds, so a full
        // store takes 0.
        final long taken = Math.max(0L, Math.min(fe, toFe(room)));
        if (!simulate && taken > 0L) {
            // FE turned back into gate energy can land a little past the room, so the store is
            // capped at maxStored.
            this.setStored(Math.min(this.maxStored(), this.stored() + FeRate.toGeIn(taken)));
        }
        return taken;
    }

    /// Whole FE worth `ge` gate energy, allowing for the rounding of the rates.
    private static long toFe(final double ge) {
        // The 1e-6 keeps a product that should be whole, like 99.9999999, from flooring to 99.
        return (long) Math.floor(ge * FeRate.perGeIn() + 1.0E-6);
    }
}
