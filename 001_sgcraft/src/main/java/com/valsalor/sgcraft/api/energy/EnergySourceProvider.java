package com.valsalor.sgcraft.api.energy;

import com.valsalor.sgcraft.api.gate.Stargate;

import java.util.List;

/// Finds the energy sources that feed a gate; an element of the `energy_source_provider` registry.
public interface EnergySourceProvider {

    /**
     * Called for one gate; the list holds the sources this provider finds for it.
     */
    List<EnergySource> sourcesFor(Stargate gate);
}
