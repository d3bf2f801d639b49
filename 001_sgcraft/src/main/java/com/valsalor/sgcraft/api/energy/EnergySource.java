package com.valsalor.sgcraft.api.energy;

/// Somewhere a gate can draw energy from, counted in gate energy units.
public interface EnergySource {

    /// How much could be drawn now.
    long available();

    /// Draws up to `amount` and returns how much was given; `simulate` only asks.
    int draw(int amount, boolean simulate);
}
