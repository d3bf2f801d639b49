package com.valsalor.sgcraft.mod.energy;

/// Gate energy a block holds and gives out, as to an energy converter beside it; it takes none in.
public interface GeStore {

    /// How much could be given now.
    double givable();

    /// Gives up to `max` and returns how much was given.
    double give(double max);
}
