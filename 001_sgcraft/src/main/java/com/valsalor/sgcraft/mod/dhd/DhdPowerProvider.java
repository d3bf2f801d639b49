package com.valsalor.sgcraft.mod.dhd;

import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.api.energy.EnergySourceProvider;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.block.entity.DhdBlockEntity;

import java.util.List;

/// Offers a gate the naquadah of the DHDs linked to it, unless the gate refuses DHD fuel
/// ([GateProperties#DHD_FUEL]).
public final class DhdPowerProvider implements EnergySourceProvider {

    @Override
    public List<EnergySource> sourcesFor(final Stargate gate) {
        // A gate with no DHD_FUEL value takes DHD fuel. The returned list is an unmodifiable copy
        // of the linked DHDs.
        return gate.get(GateProperties.DHD_FUEL).orElse(true)
                ? List.copyOf(DhdBlockEntity.linkedTo(gate.position())) : List.of();
    }
}
