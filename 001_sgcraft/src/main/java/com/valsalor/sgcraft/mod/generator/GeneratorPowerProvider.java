package com.valsalor.sgcraft.mod.generator;

import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.api.energy.EnergySourceProvider;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.power.GateDevices;

import java.util.List;

/// Offers a gate the energy stored in the naquadah generators within [GateDevices#REACH] of its base; a generator
/// switched off gives none.
public final class GeneratorPowerProvider implements EnergySourceProvider {

    @Override
    public List<EnergySource> sourcesFor(final Stargate gate) {
        // Every generator in reach is listed, switched on or not; one switched off reports zero
        // available and gives nothing when drawn on. The copy gives the gate an unmodifiable list.
        return List.copyOf(GateDevices.near(gate, NaquadahGeneratorBlockEntity.class));
    }
}
