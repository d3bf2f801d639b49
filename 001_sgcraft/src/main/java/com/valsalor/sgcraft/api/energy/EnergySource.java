package com.valsalor.sgcraft.api.energy;

import java.util.Optional;

import net.minecraft.core.GlobalPos;

/// Somewhere a gate can draw energy from, counted in gate energy units.
public interface EnergySource {

    /// How much could be drawn now.
    long available();

    /// Draws up to `amount` and returns how much was given; `simulate` only asks.
    int draw(int amount, boolean simulate);

    /// Where the source stands; a gate draws on the nearest sources first, and on those without a place last.
    default Optional<GlobalPos> position() {
        // A source without a position is drawn on after every source that has one.
        return Optional.empty();
    }
}
